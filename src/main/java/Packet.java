/**
 * a packet: its bytes, byte 0 the packet type, and how many of them count
 */
public final class Packet {
    public byte[] data;
    /**
     * length can be less than data.length. Bytes past it are not part of the packet.
     */
    public int length;

    public Packet(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
