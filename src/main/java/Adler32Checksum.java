/**
 * Computes an Adler-32 checksum. update splits the running value into a low sum s1 and a high sum
 * s2, adds each byte to s1 and each new s1 to s2, and packs them back as s2<<16 | s1. Both sums
 * are reduced modulo BASE only once per block of at most NMAX bytes, and the inner loop handles
 * sixteen bytes per pass before a byte-by-byte tail.
 */
final class Adler32Checksum {
    static final long BASE = 65521L;      /* largest prime smaller than 65536 */
    /**
     * Bytes summed between modulo reductions; it is the zlib bound that keeps s2 below 2^32 even
     * when the start values are just under BASE.
     */
    static final int NMAX = 5552;
    
    static long update(long adler, byte[] buf, int index, int len) {
        // A null buffer returns 1, the Adler-32 starting value, whatever adler was passed in.
        if (buf == null) {
            return 1L;
        }
        
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        int k;
        
        while (len > 0) {
            k = len < NMAX ? len : NMAX;
            len -= k;
            
            while (k >= 16){
                long s11 = s1 + (buf[index++] & 0xFF);
                long s21 =  s2 + s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s11 += buf[index++] & 0xFF;
                s21 += s11;
                s1 = s11;
                s2 = s21;
                k -= 16;
            }
            
            if (k != 0) {
                do {
                    s1 += buf[index++] & 0xFF;
                    s2 += s1;
                }
                while (--k != 0);
            }
            
            s1 %= BASE;
            s2 %= BASE;
        }
        
        // Example: update(1, {'a'}, 0, 1) gives s1 = 1 + 97 = 98 and s2 = 0 + 98 = 98, so the
        // result is 0x00620062.
        return ((s2 << 16) | s1);
    }
}
