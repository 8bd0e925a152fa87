/**
 * auto-detection and lempel-ziv algorithm
 */
public final class Compressor implements Codec {
    
    /** codec id */
    public final int getVersion() { return 1; }
    
    
    // codec singletons
    static TextExpander textTable = new TextExpander();
    /**
     * Both tables are static and shared by every Compressor.
     */
    static BinaryExpander binaryTable = new BinaryExpander();
	
    // table pass chosen by the last detection
    private byte lastLevel = -1;
    
    // header byte written in front of deflated data
    public static byte defaultLevel = 55;
    
    // true if any of bytes 1..20 is below 6
    private static boolean hasLowHeaderByte(byte[] buf, int len) {
        // Buffers shorter than 21 bytes never count as low, so the table passes still run on them.
        // Byte 0 is not checked.
        if (len < 21) return false;
        for (int i = 1; i < 21; i++) if (buf[i] < 6) return true;
        return false;
    }
    
    // deflates source into output after a one-byte header; returns the deflated size, or 0 if it did not shrink
    private static long deflate(byte[] source, int count, byte[] output) {
        // All callers share Config.stream, so the whole deflate runs under its lock.
        synchronized (Config.stream) {
            // options/objects
            DecoderState decoder;
            int err;

            long read;
            
            // If init fails, 0 is returned and the caller keeps the data unchanged.
            if ((err = (decoder = Config.stream).init(9, 0, false)) != 0) {
                return 0;
            }
            
            decoder.nextIn = source;
            decoder.nextInIndex = 0;
            decoder.availIn = count;

            decoder.nextOut = output;
            // Output starts at index 1 and is limited to length-1 bytes, which leaves byte 0 for
            // the header.
            decoder.availOut = output.length - 1;
            decoder.nextOutIndex = 1;
            
            err = decoder.process(4);
            read = decoder.totalOut;
            
            // Only a result of 1 counts as complete; any other result keeps the original.
            if (err != 1) {
                return 0;
            }
            
            // The result is kept only if it is strictly smaller than the input, so an equal size
            // is discarded. For example, 1000 bytes deflated to 400 returns 400, and the segment
            // becomes 401 bytes with the header.
            if (read < count) {
                output[0] = defaultLevel;
                return read;
            }

            return 0;
        }
    }
    
    //
    // from single buffer to packet
    //
    private Segment transform(Packet packet, int option, int maxlen) {
        switch (option) {
        
            //
            // binary table pass (skipped on low header bytes)
            //
            case 60:
                // The pass is tried only when bytes 1..20 hold no value below 6. A result is kept
                // only if it is strictly shorter; its byte 0 is then overwritten with the pass id,
                // and the original data is dropped.
                if (!hasLowHeaderByte(packet.data, packet.length)) {
                    Packet test = binaryTable.encode(packet.data, packet.length, 1);
                    
                    if (test != null && test.length < packet.length) {
                        packet.data = null;
                        test.data[0] = 60;
                        // Every branch goes on to the deflate case through defaultLevel.
                        return transform(test, defaultLevel, maxlen);
                    }
                }
                return transform(packet, defaultLevel, maxlen);
                
            //
            // text table pass (skipped on low header bytes)
            //
            case 54:
                if (!hasLowHeaderByte(packet.data, packet.length)) {
                    Packet test = textTable.encode(packet.data, packet.length, 1);
                    
                    if (test != null && test.length < packet.length) {
                        packet.data = null;
                        test.data[0] = 54;
                        return transform(test, defaultLevel, maxlen);
                    }
                }
                return transform(packet, defaultLevel, maxlen);
                
            //
            // detect and select (produce 54 or 60)
            //
            case -1:
                // Both tables are tried and the shorter result wins, with ties going to the text
                // table. Here a result equal to the input length is still accepted.
                if (!hasLowHeaderByte(packet.data, packet.length)) {
                    Packet t1 = textTable.encode(packet.data, packet.length, 1);
                    Packet t2 = binaryTable.encode(packet.data, packet.length, 1);
                    
                    // A null result counts as MAX_VALUE, so it never wins. When both are null, the
                    // tie branch compares MAX_VALUE with the packet length and keeps the original.
                    int t1l = t1!=null ? t1.length: Integer.MAX_VALUE;
                    int t2l = t2!=null ? t2.length: Integer.MAX_VALUE;
                    
                    if (t1l < t2l) {
                        if (t1l <= packet.length) {
                            packet.data = null;
                            // Recording the pass sends later small packets straight to that table
                            // without detecting again. On a tie, lastLevel is left as it was.
                            t1.data[0] = lastLevel=54;
                            return transform(t1, defaultLevel, maxlen);
                        }
                        else return transform(packet, defaultLevel, maxlen);
                    } else if (t1l > t2l) {
                        if (t2l <= packet.length) {
                            packet.data = null;
                            t2.data[0] = lastLevel=60;
                            return transform(t2, defaultLevel, maxlen);
                        }
                        else return transform(packet, defaultLevel, maxlen);
                    } else { // equal
                        if (t1l <= packet.length) {
                            packet.data = null;
                            t1.data[0] = 54;
                            return transform(t1, defaultLevel, maxlen);
                        }
                        else return transform(packet, defaultLevel, maxlen);
                    }
                    
                }
                return transform(packet, defaultLevel, maxlen);
            
            //
            // deflate (short packets and restricted mode stay as they are)
            //
            case 55:
                // Packets under 100 bytes are returned unchanged and get no header byte.
                if (packet.length < 100) return new Segment(packet.data, 0, packet.length);
                if (!Config.restricted || Config.isAllowed())
                {
                
                // deflate to completion
                long read;
                // The output buffer is maxlen bytes, of which deflate uses maxlen-1 for
                // deflated data.
                byte[] rs = new byte[maxlen];
                if ((read = deflate(packet.data, packet.length, rs)) != 0) {
                    packet.data = null;
                    // read+1 counts the header byte.
                    return new Segment(rs, 0, (int)(read+1));
                }
                else return new Segment(packet.data, 0, packet.length);
                }
                else
                return new Segment(packet.data, 0, packet.length);

            default:
                // fall
        
        }
        // Options other than 60, 54, -1 and 55 return null.
        return null;
    }
    
    /**
     * compresses a packet; large packets are deflated directly
     *
     * @param packet initial data segment
     * @param maxlen size of the output buffer
     * @return compressed or original segment
     */
    public final Segment decode(Packet packet, int maxlen) {
        // Packets over 2560 bytes skip the table passes and go straight to deflate. Smaller ones
        // use the last chosen pass, or detect while none is chosen.
        if (packet.length>2560) return transform(packet, 55, maxlen);
        else return transform(packet, lastLevel, maxlen);
    }
    
}
