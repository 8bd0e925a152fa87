/**
 * the table pass of packet type 54, over HttpProtocol.headers: each table entry found in the data
 * stands as the escape byte (Config.placeholder, entry 0) and its index, so a literal escape byte is
 * entry 0
 */
public class TextExpander {
    static final byte ESCAPE = (byte) Config.placeholder.charAt(0);

    private PatternSource table;

    public TextExpander() {
        this(HttpProtocol.headers);
    }

    TextExpander(String[] patterns) {
        table = new PatternMatcher(Config.placeholder, patterns);
    }

    /**
     * @return data[0..offset) as it is, then data[offset..length) with the table entries replaced
     */
    public final Packet encode(byte[] data, int length, int offset) {
        // Each input byte produces at most two output bytes, since a match of any length becomes
        // two. For example, offset 1 and length 11 give 21 bytes.
        byte[] out = new byte[offset + 2 * (length - offset)];
        System.arraycopy(data, 0, out, 0, offset);
        int n = offset;
        for (int i = offset; i < length;) {
            int id = table.indexOfMatch(data, i);
            // A match that would run past length is not used, and the byte is copied as it is.
            if (id >= 0 && i + table.getPattern(id).length <= length) {
                out[n++] = ESCAPE;
                // The index is written as one byte, so only entries 0..255 can be referenced.
                // expand reads it back with & 0xFF.
                out[n++] = (byte) id;
                i += table.getPattern(id).length;
            } else {
                out[n++] = data[i++];
            }
        }
        return new Packet(out, n);
    }

    /**
     * @return a type 53 packet of data[offset..length) with the table entries written out, or null
     *         when it would pass maxLength or names no entry
     */
    public final Packet expand(byte[] data, int offset, int length, int maxLength) {
        byte[] out = new byte[maxLength];
        // maxLength counts this type byte too.
        out[0] = 53;
        int n = 1;
        for (int i = offset; i < length; i++) {
            byte[] pattern = new byte[] { data[i] };
            if (data[i] == ESCAPE) {
                // An escape byte as the last byte, or one naming no entry, makes the whole packet
                // fail.
                if (++i == length || (pattern = table.getPattern(data[i] & 0xFF)) == null) return null;
            }
            if (n + pattern.length > maxLength) return null;
            System.arraycopy(pattern, 0, out, n, pattern.length);
            n += pattern.length;
        }
        return new Packet(out, n);
    }
}
