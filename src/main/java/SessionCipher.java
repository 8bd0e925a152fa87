import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * the stream cipher of a secure tunnel (AES in counter mode): one state for what goes out (type 62
 * packets written) and one for what comes in, each keyed from the session key and its direction
 */
public final class SessionCipher {
    /** direction 1 is client to server, 2 server to client */
    Cipher out;
    Cipher in;

    static Cipher create(byte[] key, int direction) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The direction byte is hashed before the key, so one session key gives each direction its
        // own AES key and counter.
        digest.update((byte) direction);
        byte[] hash = digest.digest(key);
        // Counter mode keeps its position across update calls. Packets must pass through each
        // cipher in the order they are sent.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // The first 16 hash bytes are the AES-128 key, and the last 16 are the initial counter.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
        return cipher;
    }

    public final void setKey(byte[] key) {
        try {
            out = create(key, 1);
            in = create(key, 2);
        } catch (Exception e) {
            // Rethrown unchecked; only the message of the cause is kept.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * @return a type 62 packet holding the segment encrypted
     */
    public final Segment encrypt(Segment segment) {
        byte[] data = new byte[segment.length + 1];
        data[0] = 62;
        // Counter mode output is as long as its input, so segment.length bytes follow the type
        // byte.
        System.arraycopy(out.update(segment.data, segment.offset, segment.length), 0, data, 1, segment.length);
        return new Segment(data, 0, data.length);
    }

    /**
     * @return the inner packet of a type 62 packet
     */
    public final Packet decrypt(Packet packet) {
        // Byte 0, the type, is skipped, so the inner packet is one byte shorter.
        return new Packet(in.update(packet.data, 1, packet.length - 1), packet.length - 1);
    }
}
