/**
 * settings and state shared by the whole client
 */
public final class Config {
    /** the escape byte of the table passes, entry 0 of both tables */
    public static final String placeholder = "\u0001";

    /** local proxy port, and the tunnel server's port (the local entry's remote port) */
    public static int proxyPort = 8080;
    public static int proxyRemotePort = 8088;

    /** relay threads of the local proxy and of a mapped port; a tunnel takes two */
    public static int mainTransport = 16;
    public static int remoteTransport = 4;

    public static int maxPacketSize = 32767;
    public static final int defaultBufferSize = 8 * 1024;
    public static int bufferSize = defaultBufferSize;
    /** deflate only while isAllowed(): set while memory usage is Low */
    public static boolean restricted = false;

    public static byte[] clientId = ("midp " + AppInfo.version).getBytes();
    /** the 4 bytes sent first; null sends "midp" */
    public static byte[] handshakeTag = null;

    /** the deflate stream of Compressor and the inflate stream of Unpacker */
    public static DecoderState stream = new DecoderState();
    public static DecoderState decompressor = new DecoderState();

    /** answers the configuration pages */
    public static WebInterface webInterface = null;

    private static String tunnel = "tunnel.invalid";
    private static int pictureQuality = 100;
    private static int gifCompression = 0;
    private static int memoryUsage = 8;

    public static String getTunnel() { return tunnel; }

    /**
     * @return false, changing nothing, unless the name is a valid host of at most 16 characters
     */
    public static boolean setTunnel(String value) {
        if (value.length() > 16 || !isValidHost(value)) return false;
        tunnel = value;
        return true;
    }

    public static int getPictureQuality() { return pictureQuality; }

    /** a percentage, 0..100 */
    public static void setPictureQuality(String value) {
        pictureQuality = parse(value, 0, 100);
    }

    public static int getGifCompression() { return gifCompression; }

    /** 0 original, 1 good, 2 medium, 3 low */
    public static void setGifCompression(String value) {
        gifCompression = parse(value, 0, 3);
    }

    public static int getMemoryUsage() { return memoryUsage; }

    /** in KB: 1 (low), 8 (medium) or 64 (high) */
    public static void setMemoryUsage(String value) {
        memoryUsage = parse(value, 1, 64);
        bufferSize = memoryUsage * 1024;
        restricted = memoryUsage < 8;
    }

    private static int parse(String value, int min, int max) {
        int n = Integer.parseInt(value.trim());
        if (n < min || n > max) throw new IllegalArgumentException(value);
        return n;
    }

    /** while the free heap can take a deflate buffer */
    public static boolean isAllowed() {
        return Runtime.getRuntime().freeMemory() > 4L * maxPacketSize;
    }

    /** letters, digits, '.' and '-' only */
    public static boolean isValidHost(String host) {
        if (host == null || host.length() == 0) return false;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c) && c != '.' && c != '-') return false;
        }
        return true;
    }

    /** a port, 1..65535 */
    public static boolean isValidNumber(String port) {
        try {
            int n = Integer.parseInt(port.trim());
            return n > 0 && n <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /** a size in the unit that sizeUnit names: at most 5 digits */
    public static long sizeValue(long size) {
        if (size < 100000) return size;
        if (size < 100000L * 1024) return size / 1024;
        return size / (1024 * 1024);
    }

    public static String sizeUnit(long size) {
        if (size < 100000) return " B";
        if (size < 100000L * 1024) return " KB";
        return " MB";
    }
}
