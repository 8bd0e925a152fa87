/**
 * turns a packet into what goes on: version 1 encodes for the tunnel (RelayThread.relayStream),
 * version 2 decodes what came from it (RelayThread.readPackets)
 */
public interface Codec {
    /**
     * Only the first packet.length bytes of packet.data are part of the packet.
     */
    Segment decode(Packet packet, int maxLength);

    int getVersion();
}
