/**
 * reads a number written seven bits a byte, low bits first, the high bit set on every byte but the last
 */
public final class VarIntReader {
    public static int readInt(byte[] data, int offset) {
        int value = 0;
        // Reads at most 5 bytes (shifts 0..28) and stops at the end of data. For example, 0x96
        // 0x01 gives 22 | 1 << 7 = 150.
        for (int shift = 0; offset < data.length && shift < 32; shift += 7) {
            int b = data[offset++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        return value;
    }
}
