/**
 * decodes the deflate blocks between the zlib header and trailer that Inflater reads, through
 * java.util.zip.Inflater, and keeps the Adler-32 of the output when a checksum is wanted
 */
final class InflateBlocks {
    /**
     * nowrap (raw deflate) is used because Inflater reads the zlib header and trailer itself.
     */
    private java.util.zip.Inflater blocks = new java.util.zip.Inflater(true);
    /** null when no checksum is wanted */
    private Object checkfn;
    private long check;

    InflateBlocks(DecoderState z, Object checkfn, int window) {
        this.checkfn = checkfn;
        check = Adler32Checksum.update(0, null, 0, 0);
    }

    /**
     * starts the blocks of a new stream; c[0] gets the checksum of the one that ended
     */
    void reset(DecoderState z, long[] c) {
        // Hands back the finished stream's checksum before it is restarted.
        if (c != null) c[0] = check;
        check = Adler32Checksum.update(0, null, 0, 0);
        blocks.reset();
    }

    void free(DecoderState z) {
        blocks.end();
    }

    /**
     * @return 1 at the end of the blocks, -3 on bad data, -5 when the output is full, else r
     */
    int process(DecoderState z, int r) {
        // Input not consumed by an earlier call is given again: nextInIndex advances only by what
        // was consumed.
        blocks.setInput(z.nextIn, z.nextInIndex, z.availIn);
        try {
            int n;
            while (!blocks.finished() && z.availOut > 0 && (n = blocks.inflate(z.nextOut, z.nextOutIndex, z.availOut)) > 0) {
                // Sums exactly the n bytes just written, before nextOutIndex moves past them.
                if (checkfn != null) check = Adler32Checksum.update(check, z.nextOut, z.nextOutIndex, n);
                z.nextOutIndex += n;
                z.availOut -= n;
                z.totalOut += n;
            }
            // A stream that asks for a preset dictionary is treated as bad data.
            if (blocks.needsDictionary()) return -3;
        } catch (java.util.zip.DataFormatException e) {
            return -3;
        }
        // getRemaining counts the input the inflater left unused. For example, availIn 100 with 30
        // remaining means 70 bytes were consumed.
        int read = z.availIn - blocks.getRemaining();
        z.nextInIndex += read;
        z.availIn -= read;
        z.totalIn += read;
        if (blocks.finished()) return 1;
        // A full output that has not reached the end gives -5, so the caller can make room.
        // Otherwise r comes back unchanged.
        return z.availOut == 0 ? -5 : r;
    }
}
