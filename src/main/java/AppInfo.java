import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public abstract class AppInfo extends Thread {
    public static String version = "0.68 (mar 2007)";

    /** port #, max threads, logging */
    public AppInfo(int port, int maxThreads, boolean suppressInfo, ByteCounter logger) throws IOException {
        this.logger = logger;
        this.logger.log(" Initializing pools...\n");
        // The pool creates all maxThreads threads up front.
        this.pool = new Callback(maxThreads);
        this.port = port;
     }

    /**
     * open a server socket (listener)
     * @param numPort to monitor
     */
    private void openServerSocket(int numPort) throws IOException {
        logger.log(new StringBuffer().append(" Obtaining socket connection (port ").append(numPort).append(")...\n").toString());
        // A socket URL with no host opens a server socket on that port.
        serverSocket = (ServerSocketConnection)Connector.open("socket://:" + numPort);
    }

    /** listening thread */
    private ServerSocketConnection serverSocket = null;
    /** is thread allowed to work */
    public boolean enabled = false;
    /** threads reside inside this pool */
    public Callback pool = null;

    /** is shutdown() called */
    protected boolean stopping = false;
    /** for console/ui/anything */
    public ByteCounter logger = null;
    /** port to monitor */
    public int port = -1;
    /** relays through a secure tunnel */
    public boolean secure = false;

    public AppInfo() { }

    /** 
     * main proxy loop <br>
     * monitors port and hands every incoming connection to handleConnection
     */
    public void run() {
        SocketConnection client = null;

        try {
            // The socket is opened on this thread, so a failure only prints and ends run. A shutdown
            // that came first ends run here, and one that comes later waits for the open socket.
            synchronized (this) {
            if (this.stopping) return;
            openServerSocket(this.port); // init here
            this.stopping = false;
            }
        }
        catch (IOException e) {
            stopping = false;
            e.printStackTrace();
            return;
        }

        this.logger.log(": Waiting for connections...\n");

        // The loop runs until shutdown sets stopping. Closing the socket makes acceptAndOpen throw
        // an IOException, which is ignored, and the loop then sees stopping.
        while (!this.stopping) {
            try {
                client = (SocketConnection)this.serverSocket.acceptAndOpen();

                handleConnection(client);
            }
            catch (InterruptedIOException iioe) {
                this.logger.log(new StringBuffer().append("msg: : ").append(iioe.getMessage()).append("\n").toString());
            }
            catch (IOException ioe) {
            }
            catch (Exception e) {
                // Any other exception ends the loop.
                e.printStackTrace();
                break;
            }
        }
        // If shutdown already ran, stopping is true and this call returns at once. Clearing
        // stopping afterwards lets run start again.
        if (this.serverSocket != null) shutdown();
        this.stopping = false;
    }

    /**
     * stops port monitor <br>
     */
    public final synchronized void shutdown() {
        if (this.stopping) return;
        this.stopping = true;
        
        // say
        this.logger.log(": Shutting down...\n");

        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            }
            catch (IOException e) {}
            Thread.yield();
        }
    }

 /**
  * handles an accepted client connection
  *
  * @param client incoming, unpaired client stream
  */
 public abstract void handleConnection(SocketConnection client) throws IOException;

 /**
  * method that gives client and server to a thread
  *
  * @param client connected client stream
  * @param server connected server stream
  * @param compressor compression handler/solver
  * @param host passed on to the thread
  * @param session passed on to the thread
  * @return false if no thread got free
  */
 public final boolean dispatch(Connection client, Connection server, Codec compressor, String host, Session session) {
     RelayThread thread = null;

     try {
         // acquire can block through two waits; an interrupt leaves thread null.
         thread = this.pool.acquire();
     }
     catch (InterruptedException e) {}

     if (thread == null) {
         return false;
     }
         else {
             // init comes before notify or start, so the thread works on these connections.
             thread.init(client, server, this, compressor, host, session);
             this.logger.setStatus(this.pool.getInUseCount());
             // A live thread is woken through its own monitor, and one not yet started is started.
             if (thread.isAlive() == true ) {
                 synchronized(thread) {
                     thread.notify();
                 }
             } else thread.start();
         }
         return true;
 }
}
