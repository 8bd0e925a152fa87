import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * opens the link to the tunnel server named by the settings (TUN and the local entry's remote port)
 */
public final class Transports {
    /**
     * @param listener told why the link could not be opened, when not null
     * @return the link, or null when it cannot be opened
     */
    public static Connection open(Listener listener) {
        try {
            // Host and port are read on every call, so changed settings take effect on the next
            // link.
            return new Connection((SocketConnection) Connector.open("socket://" + Config.getTunnel() + ":" + Config.proxyRemotePort));
        } catch (Exception e) {
            // Any failure to open is logged and turned into null.
            if (listener != null) listener.log(" (" + e.toString() + ") ");
            return null;
        }
    }

    /**
     * like open, and says first which tunnel server it tries
     */
    public static Connection openConnection(Listener listener) {
        // Unlike open, this needs a non-null listener.
        listener.log(" " + Config.getTunnel() + ":" + Config.proxyRemotePort + " ");
        return open(listener);
    }
}
