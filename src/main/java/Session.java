import java.math.BigInteger;

/**
 * one secure tunnel: the session key, the server's public key and the cipher of both directions
 */
public final class Session {
    /** the public exponent that goes with the server's key */
    static final BigInteger EXPONENT = BigInteger.valueOf(65537);

    /**
     * Both fields stay null until set. encodeKey needs remoteKey.
     */
    public byte[] localKey = null;
    public KeyExchange remoteKey = null;
    public SessionCipher crypto = new SessionCipher();

    /**
     * @return the key encrypted under the server's public key (RSA)
     */
    public final byte[] encodeKey(byte[] key) {
        // The signum of 1 reads the key as unsigned. toByteArray may add a leading zero byte, or
        // be shorter than the modulus.
        return new BigInteger(1, key).modPow(EXPONENT, remoteKey).toByteArray();
    }
}
