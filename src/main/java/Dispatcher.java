import java.io.IOException;

import javax.microedition.io.SocketConnection;

/**
 * listens on one local port and hands each client to a relay thread: the local proxy when no target
 * is set, else a mapping to its target
 */
public final class Dispatcher extends AppInfo {
    /** "http://host:port", or null for the local proxy */
    private String target = null;

    public Dispatcher(String name, int port, int threads, ByteCounter logger) throws IOException {
        super(port, threads, false, logger);
        logger.log(name + "\n");
    }

    public final void setTarget(String target) {
        this.target = target;
    }

    /** true for the local proxy, false for a mapping */
    public final boolean isProxy() {
        return target == null;
    }

    public void handleConnection(SocketConnection client) throws IOException {
        // Each client gets its own Compressor, and its own Session only when secure is set. When
        // dispatch returns false, no relay took the client, so its socket is closed here.
        if (!dispatch(new Connection(client), null, new Compressor(), target, secure ? new Session() : null)) {
            client.close();
        }
    }
}
