import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

/**
 * one end of a relay: a local client, or the link to the tunnel server
 */
public final class Connection {
    public SocketConnection link;

    /**
     * The link is kept as given. A null link fails only once a stream is opened or the link is
     * closed.
     */
    public Connection(SocketConnection link) {
        this.link = link;
    }

    public final InputStream openInputStream() throws IOException {
        return link.openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return link.openOutputStream();
    }

    /**
     * Closes the socket itself, not any stream already opened from it.
     */
    public final void close() throws IOException {
        link.close();
    }
}
