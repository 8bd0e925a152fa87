/**
 * Decodes the packets coming back through a tunnel by their first, type byte: types 49 and 53 pass
 * their remaining bytes through, while types 54, 55 and 60 are expanded or inflated, and the
 * result is decoded again by its own type byte. Any other type, and empty input, yields null.
 */
public final class Unpacker implements Codec {
    static TextExpander textDecoder;
    static BinaryExpander binaryDecoder;

    /**
     * Loads the shared decoder state with the packet minus its type byte and inflates it into
     * outputBuffer. A non-zero init result is returned as is; an inflate result of 1 becomes
     * totalOut, the number of bytes produced.
     */
    private static synchronized int decodeBlock(Packet inputPacket, byte[] outputBuffer) {
        synchronized (Config.decompressor) {
            DecoderState decoderState = Config.decompressor;

            decoderState.nextIn = inputPacket.data;
            decoderState.nextInIndex = 1;
            decoderState.nextOut = outputBuffer;
            decoderState.nextOutIndex = 0;
            decoderState.availIn = inputPacket.length - 1;
            decoderState.availOut = outputBuffer.length;

            int decoderResult = 0;
            if ((decoderResult = decoderState.init()) != 0)
                return decoderResult;

            if ((decoderResult = decoderState.inflate(0)) == 1)
                decoderResult = (int) decoderState.totalOut;

            return decoderResult;
        }
    }

    public final Segment decode(Packet packet, int maxLength) {

        if (packet == null || packet.length == 0)
            return null;

        Segment segment = null;
        switch (packet.data[0]) {
            case 49:
            case 53:
                segment = new Segment(packet.data, 1, packet.length - 1);
                break;
            case 54:
                // The expanded packet carries its own type byte, so layers can nest.
                Packet unpacked = textDecoder.expand(packet.data, 1, packet.length, maxLength);

                packet.data = null;
                segment = this.decode(unpacked, maxLength);
                break;
            case 55:
                // The inflated output is limited to maxLength bytes.
                byte decodedBytes[] = new byte[maxLength];
                int length = Unpacker.decodeBlock(packet, decodedBytes);

                // a stream that asks for a dictionary answers 2 with no output, whose type 0 decodes to null
                if (length > 0) {
                    packet.data = null;
                    segment = this.decode(new Packet(decodedBytes, length), maxLength);
                }
                else {
                    return null;
                }
                break;
            case 60:
                Packet unpackedResult = binaryDecoder.expand(packet.data, 1, packet.length, maxLength);

                packet.data = null;
                segment = this.decode(unpackedResult, maxLength);
                break;
            default:
                return null;

        }

        return segment;
    }

    public final int getVersion() {
        // Version 2 makes RelayThread read length-prefixed packets.
        return 2;
    }

    static {
        textDecoder = new TextExpander();
        binaryDecoder = new BinaryExpander();
    }
}
