/**
 * retrieves info about data <br>
 * how much came in/out, how much saved, etc
 */
public abstract class ByteCounter {

    /**
     * display info
     * @param s info
     */
    public abstract void log(String s);

    // some getters
    public final long getBytesIn() { return bytesIn; }
    public final long getBytesOut() { return bytesOut; }
    public final long getBytesReceived() { return bytesReceived; }
    public final long getBytesSent() { return bytesSent; }
    // some setters
    public final void addBytesIn(int bytes) { bytesIn += bytes; }
    public final void addBytesOut(int bytes) { bytesOut += bytes; }
    public final void addBytesSent(int bytes) { bytesSent += bytes; }
    public final void addBytesReceived(int bytes) { bytesReceived += bytes; }
    // status getter/setter (general info, like # of threads in use)
    public final int getStatus() { return status; }
    /**
     * The listener is told before the new status is stored. It gets received plus sent bytes as one
     * total, out plus in as the other, and the new status. Nothing is reported while no listener
     * is set.
     */
    public synchronized final void setStatus(int n) {
        if (listener != null) {
            listener.update(bytesReceived + bytesSent, bytesOut + bytesIn, n);
        }
        status = n;
    }

    //
    // information
    //

    /** delivered to the local application, uncompressed (in) */
    private long bytesIn = 0;
    /** read from the local application, uncompressed (out) */
    private long bytesOut = 0;
    /** received from the tunnel, compressed (in) */
    private long bytesReceived = 0;
    /** sent to the tunnel, compressed (out) */
    private long bytesSent = 0;
    private int status = 0;
    /** listener (receives the byte totals and the status) */
    Listener listener = null;
    /**
     * Passing null stops the updates from setStatus.
     */
    public final void setListener(Listener l) { listener = l; }
}
