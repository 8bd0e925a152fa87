import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * the codec rules that every tunnel rests on: what Compressor writes, Unpacker reads back
 */
public class CodecTest {
    /** data as RelayThread.relayStream packs it: type 53, then the bytes */
    static Segment compress(byte[] data) {
        // The type byte goes in front, so the buffer is one longer than the data. For example, 3
        // bytes of data make a 4-byte packet.
        byte[] buffer = new byte[data.length + 1];
        buffer[0] = 53;
        System.arraycopy(data, 0, buffer, 1, data.length);
        return new Compressor().decode(new Packet(buffer, buffer.length), buffer.length);
    }

    static byte[] wire(Segment s) {
        // The segment may point into a larger buffer. Only the bytes from offset to offset plus
        // length form the packet on the wire.
        return Arrays.copyOfRange(s.data, s.offset, s.offset + s.length);
    }

    static byte[] unpack(byte[] wire) {
        // A null segment means the packet was refused, and callers test for that.
        Segment s = new Unpacker().decode(new Packet(wire, wire.length), Config.maxPacketSize);
        return s == null ? null : wire(s);
    }

    static void assertRoundTrip(String text, int type) {
        byte[] data = text.getBytes();
        byte[] wire = wire(compress(data));
        assertEquals(type, wire[0]);
        assertArrayEquals(data, unpack(wire));
    }

    static String repeat(String s, int n) {
        StringBuffer b = new StringBuffer();
        // Each copy is followed by its index, so the text repeats but not byte for byte. For
        // example, repeat("a", 3) gives "a0a1a2".
        for (int i = 0; i < n; i++) b.append(s).append(i);
        return b.toString();
    }

    @Test
    public void eachCodecPathRoundTrips() {
        // bytes below 6 among the first 20 keep the table passes off; under 100 bytes nothing deflates
        assertRoundTrip("\0\1\2\3\4\5 binary", 53);
        assertRoundTrip("GET http://example.org/ HTTP/1.1\r\nHost: example.org\r\nAccept: */*\r\n\r\n", 54);
        assertRoundTrip("HELO mail\r\nMAIL FROM:<a@b>\r\nRCPT TO:<c@d>\r\nDATA\r\n", 60);
        // the escape byte itself, past the first 20 bytes, stands as table entry 0
        assertRoundTrip("GET / HTTP/1.1\r\nHost: example.org\r\nX-Escape: \1\1" + Config.placeholder + "\r\n\r\n", 54);
        // 200 copies come to several kilobytes, well past the 100 bytes that deflating needs.
        assertRoundTrip(repeat("Content-Type: text/html line ", 200), 55);
    }

    @Test
    public void deflatedPacketIsAZlibStream() throws Exception {
        byte[] wire = wire(compress(repeat("<p>some text</p>", 300).getBytes()));
        assertEquals(55, wire[0]);
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        // The type byte is skipped. The rest must be a complete zlib stream with header and
        // checksum, since Inflater expects one by default.
        inflater.setInput(wire, 1, wire.length - 1);
        byte[] inner = new byte[Config.maxPacketSize];
        int n = inflater.inflate(inner);
        assertTrue(inflater.finished());
        // The inflated bytes are themselves a packet with their own type byte, so both unpack to
        // the same data.
        assertArrayEquals(unpack(wire), unpack(Arrays.copyOf(inner, n)));
        // a server may deflate a short packet too
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(new byte[] { 53, 'a', 'b', 'c' });
        deflater.finish();
        byte[] shortWire = new byte[64];
        shortWire[0] = 55;
        // The stream is written after the type byte 55, so the packet is n + 1 bytes long.
        n = deflater.deflate(shortWire, 1, 63);
        assertArrayEquals("abc".getBytes(), unpack(Arrays.copyOf(shortWire, n + 1)));
    }

    @Test
    public void corruptOrOversizedStreamIsRefused() {
        byte[] wire = wire(compress(repeat("<p>some text</p>", 300).getBytes()));
        byte[] corrupt = wire.clone();
        // The last four bytes of a zlib stream are its Adler-32 checksum, so flipping one bit
        // there must fail the check.
        corrupt[corrupt.length - 1] ^= 1;
        assertNull(unpack(corrupt));
        // an inner packet larger than the output may hold
        assertNull(new Unpacker().decode(new Packet(wire, wire.length), 1000));
        // a table index that names no entry
        assertNull(unpack(new byte[] { 54, 'a', 1, (byte) 200 }));
    }
}
