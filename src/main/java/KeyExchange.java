import java.math.BigInteger;
import java.util.Random;

/**
 * a number of the key exchange: a session key, or the server's public key
 */
public final class KeyExchange extends BigInteger {
    public KeyExchange(int bits, Random random) {
        super(bits, random);
    }

    /**
     * The bytes are read as two's complement, so a set top bit gives a negative number.
     */
    public KeyExchange(byte[] value) {
        super(value);
    }
}
