import java.util.zip.Deflater;

/**
 * a zlib stream: the input and output buffers with their positions and totals. The deflate side
 * runs through java.util.zip.Deflater, the inflate side through the project's Inflater.
 */
public final class DecoderState {
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public long adler;
    Inflater state;
    private Deflater deflater;

    /**
     * starts a deflate stream; 0 when it could start
     */
    public final int init(int level, int strategy, boolean nowrap) {
        // With nowrap set, the output has no zlib header and no Adler-32 trailer.
        deflater = new Deflater(level, nowrap);
        deflater.setStrategy(strategy);
        totalIn = totalOut = 0;
        return 0;
    }

    /**
     * deflates the input into the output; with flush 4 (finish) the stream ends, and 1 comes back
     * once all of it fitted
     */
    public final int process(int flush) {
        deflater.setInput(nextIn, nextInIndex, availIn);
        if (flush == 4) deflater.finish();
        int n;
        // Stops once the output is full, the stream has finished, or deflate returns 0 because it
        // needs more input.
        while (availOut > 0 && !deflater.finished() && (n = deflater.deflate(nextOut, nextOutIndex, availOut)) > 0) {
            nextOutIndex += n;
            availOut -= n;
        }
        // Deflater counts the bytes it has read in total, so subtracting totalIn gives what this
        // call consumed. totalIn must change only here, or the difference goes wrong.
        int read = (int) (deflater.getBytesRead() - totalIn);
        nextInIndex += read;
        availIn -= read;
        totalIn += read;
        totalOut = deflater.getBytesWritten();
        boolean finished = deflater.finished();
        // An ended deflater cannot be used again until init makes a new one.
        if (flush == 4) deflater.end();
        return finished ? 1 : 0;
    }

    /**
     * starts an inflate stream with a zlib header and a 32K window; 0 when it could start
     */
    public final int init() {
        state = new Inflater();
        // 15 is log2 of the 32K window size.
        return state.initialize(this, 15);
    }

    public final int inflate(int flush) {
        return Inflater.inflate(this, flush);
    }
}
