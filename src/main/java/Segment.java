/**
 * a part of a buffer, ready to be written
 */
public final class Segment {
    public byte[] data;
    public int offset;
    /**
     * The bytes to write are data[offset, offset + length).
     */
    public int length;

    public Segment(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
