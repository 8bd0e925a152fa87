/*
 * Runs as a pooled worker that relays one client connection per request and then sleeps until it
 * is notified again. With a version 1 codec it reads raw client bytes, tags them as type 53
 * packets, passes them through the codec's decode, encrypts them on secure mappings and writes
 * them length-prefixed to a tunnel it opens itself. With a version 2 codec it reads
 * length-prefixed packets from the connection, consumes key and counter packets, and decodes data
 * packets onto the output. The Session links the two directions: readPackets stores the remote key
 * that negotiateKey polls for.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;

public final class RelayThread extends Thread {

    /**
     * Four bytes, written as the handshake tag whenever Config.handshakeTag is null.
     */
    static final byte[] midpTag = "midp".getBytes();

    protected InputStream input;
    protected OutputStream output;
    protected ByteCounter counter;
    protected Codec codec;
    protected Connection connection;
    /**
     * Supplies the byte counter (its logger), the secure flag and the dispatch call that sets up
     * the return direction of a tunnel.
     */
    protected AppInfo dispatcher;
    /**
     * Stays -1 until attach is called, and is handed back to the callback when a request finishes.
     */
    protected int poolIndex;
    /**
     * The tunnel side: either passed to init, or opened later by openTunnel when it is null.
     */
    protected Connection outputConnection;
    /**
     * A non-null host makes relayStream open the tunnel before any client data arrives, and puts a
     * host block into the handshake.
     */
    protected String host;
    protected Session session;
    protected Callback callback;
    /**
     * Compared with the Config values in sendHandshake; any difference causes a type 65 options
     * block to be sent.
     */
    public byte quality;
    public byte mode;

    /**
     * handleConnection does nothing until init has run, so the first pass of run, before any init,
     * goes straight to cleanup and waiting.
     */
    private boolean isReady() {
        if (counter != null && connection != null && dispatcher != null)
            return true;

        return false;
    }

    public RelayThread() {
        counter = null;
        connection = null;
        outputConnection = null;

        input = null;
        output = null;
        codec = null;
        poolIndex = -1;
        callback = null;
        quality = 100;
        mode = 0;
        host = null;
        session = null;
    }

    /**
     * Reads dispatcher.logger at once, so a null dispatcher throws here. It is meant to be called
     * before the thread is notified, so the next loop of run sees the new request.
     */
    public final void init(Connection connection, Connection outputConnection, AppInfo dispatcher,
            Codec codec, String host, Session session) {
        this.dispatcher = dispatcher;
        counter = this.dispatcher.logger;
        this.connection = connection;
        this.outputConnection = outputConnection;
        this.codec = codec;
        this.host = host;
        this.session = session;
    }

    /**
     * Clears only the per-request streams, connections and session; dispatcher, counter and host
     * stay until the next init.
     */
    private void reset() {
        connection = null;
        outputConnection = null;
        input = null;
        output = null;
        session = null;
    }

    public final void attach(int index, Callback callback) {
        poolIndex = index;
        this.callback = callback;
    }

    /*
     * Lengths below 127 go out as one negated byte, below 32768 as two bytes,
     * anything larger as two zero bytes followed by four bytes.
     */
    private static void writeLength(int length, OutputStream stream, ByteCounter counter)
            throws IOException {
        if (length < 127) {
            // Example: length 5 is written as the single byte -5 (0xFB), and readLength turns that
            // negative byte back into 5.
            stream.write((byte) (-1 * (0xFF & length)));

            if (counter != null)
                counter.addBytesSent(1);
        }
        else if (length < 32768) {
            // Example: 300 becomes 0x01 0x2C. Because length is below 32768, the high byte is
            // never negative, which tells readLength it is not the one-byte form; 127 is written
            // as 0x00 0x7F.
            stream.write((byte) (0xFF & length >> 8));
            stream.write((byte) (0xFF & length));
            
            if (counter != null)
                counter.addBytesSent(2);
        }
        else {
            // Two leading zero bytes tell readLength to read the four big-endian bytes that
            // follow.
            stream.write((byte) (0));
            stream.write((byte) (0));
            stream.write((byte) (0xFF & length >> 24));
            stream.write((byte) (0xFF & length >> 16));
            stream.write((byte) (0xFF & length >> 8));
            stream.write((byte) (0xFF & length));
            
            if (counter != null)
                counter.addBytesSent(6);
        }
    }

    /**
     * Synchronized so that wait() holds the monitor; each pass relays one request, cleans up and
     * blocks until another thread calls notify. An interrupt just starts the next pass.
     */
    public final synchronized void run() {
        while (true) {
            handleConnection();
            finishRequest();
            try {
                this.wait();
            } catch (InterruptedException e) {
            }

        }

    }

    private void handleConnection() {
        if (!isReady())
            return;

        // The streams are closed in the finally block even after a return. IOException,
        // OutOfMemoryError and ArrayIndexOutOfBoundsException are swallowed, so a failed relay
        // just ends the request.
        try {
            input = connection.openInputStream();

            // When no output connection was supplied, output stays null here and openTunnel sets
            // it.
            if (outputConnection != null)
                this.output = outputConnection.openOutputStream();

            // The codec version picks the direction; a codec reporting another version gets no
            // relay, only the cleanup.
            if (this.codec.getVersion() == 1) {
                relayStream();
            }
            else if (this.codec.getVersion() == 2) {
                readPackets();
            }

            return;
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } finally {
            // Each close has its own try, so a failure in one does not skip the rest.
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
            }

            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }

            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
            }

        }

    }

    // Reads a length prefix in the format produced by writeLength; -1 on end of stream or bad value.
    private int readLength() throws IOException {
        int data = 0;
        int data2 = 0;
        byte byteValue;
        if ((data = input.read()) == -1)
            return -1;

        // A negative first byte is the one-byte form; for example 0xFB reads as -5 and 5 is
        // returned.
        if ((byteValue = (byte) (0xFF & data)) < 0)
            return -1 * byteValue;

        // The second byte is read even when the first is non-zero; two zeros select the six-byte
        // form.
        if ((data2 = input.read()) == 0 && byteValue == 0) {
            byte byteValue2 = (byte) input.read();
            byte byteValue3 = (byte) input.read();
            byte byteValue4 = (byte) input.read();
            if ((data = input.read()) == -1)
                return -1;
            byte byteValue5 = (byte) data;

            data = (byteValue2 << 24 & 0xFF000000 | byteValue3 << 16 & 0x00FF0000
                    | byteValue4 << 8 & 0x0000FF00 | byteValue5 & 0x000000FF);

        }
        else {
            if (data2 == -1)
                return -1;

            // Example: 0x01 0x2C gives 256 + 44 = 300.
            data = (byteValue << 8 & 0xFF00 | (byte) data2 & 0xFF);
        }
        // A zero length, or a long-form value with the top bit set, is reported as -1, so
        // readPackets stops.
        if (data == 0 || data < 0)
            return -1;

        return data;
    }

    /**
     * Loops because one read may return fewer bytes than asked for. It returns exactly
     * lengthExpected, or -1 if the stream ends first.
     */
    private int readFully(int lengthExpected, byte[] destinationBuffer) throws IOException {
        int bytesRead = 0;
        int totalBytesRead = 0;
        while (totalBytesRead < lengthExpected) {
            if ((bytesRead = input.read(destinationBuffer, totalBytesRead,
                    lengthExpected - totalBytesRead)) == -1)
                break;

            totalBytesRead += bytesRead;
        }

        if (totalBytesRead < lengthExpected)
            return -1;

        return totalBytesRead;
    }

    /**
     * Returns false when the codec cannot decode the packet, which makes readPackets stop
     * relaying.
     */
    private boolean forwardPacket(int length, byte payload[]) throws IOException {

        Packet localPacket = new Packet(payload, length);

        // type 62 carries an encrypted payload
        if (payload[0] == 62 && session != null && session.localKey != null
                && session.crypto != null)

            localPacket = session.crypto.decrypt(localPacket);

        Segment segment = null;
        if ((segment = codec.decode(localPacket, Config.maxPacketSize)) == null) {
            return false;
        }

        // The decoded size, not the wire size, is what is counted as bytes in.
        output.write(segment.data, segment.offset, segment.length);
        counter.addBytesIn(segment.length);

        // Drops the reference to the decoded buffer so it can be collected before the next packet.
        segment.data = null;
        return true;
    }

    /**
     * Runs after every pass of run, including the first one before any init; the slot is only
     * released once attach has set a callback.
     */
    private void finishRequest() {
        reset();

        if (codec != null)
            codec = null;

        if (callback != null) {
            this.callback.release(poolIndex);
            counter.setStatus(callback.getInUseCount());
        }

    }

    /**
     * Sends, in order: the tag, the client id header, the host block, the key exchange on secure
     * mappings, the options block and a flush.
     */
    private void sendHandshake() throws IOException {
        if (Config.handshakeTag != null) {
            output.write(Config.handshakeTag);
        }
        else {
            output.write(midpTag);

        }

        // Four bytes are counted whichever tag was written.
        counter.addBytesSent(4);
        sendHeader();

        if (host != null) {
            sendHost();

            if (dispatcher.secure) {
                // With a secure mapping and no session, the key exchange and options are skipped;
                // relayStream then drops every packet when it tries to encrypt.
                if (session == null)
                    return;

                // Flushes so that the header and host reach the server before negotiateKey blocks
                // waiting for its key.
                output.flush();

                negotiateKey();

                // The local key goes out as a type 63 block once negotiateKey returns, which it
                // also does when interrupted.
                byte blockArray[] = session.encodeKey(session.localKey);
                writeBlock(blockArray);
            }

        }

        // type 65: quality, mode and buffer size in kilobytes, sent only when not the defaults
        if (quality != Config.getPictureQuality() || mode != Config.getGifCompression()
                || Config.bufferSize != Config.defaultBufferSize) {
            // Length 4 covers the type byte and the three option bytes. write(int) keeps only the
            // low 8 bits of bufferSize / 1024.
            writeLength(4, output, counter);
            output.write(65);
            output.write(Config.getPictureQuality());
            output.write(Config.getGifCompression());
            output.write(Config.bufferSize / 1024);
        }

        // Without a host there is no flush here; relayStream flushes after it writes the first
        // packet.
        if (host != null)
            output.flush();

    }

    private void relayStream() throws IOException {
        int length = 0;
        int readBytes = 0;
        byte readBuffer[] = null;
        boolean isInitialized = false;
        int firstByte = -1;

        // a mapped port's server may speak first, so its tunnel opens as the client connects
        if (host != null && !(isInitialized = openTunnel()))
            return;

        while (true) {

            readBuffer = null;
            // Blocks until the client sends something; available() then sizes the read of whatever
            // follows.
            firstByte = input.read();
            yield();

            if (firstByte != -1) {
                if ((readBytes = input.available()) > 0) {
                    // Two header bytes plus the bytes available, capped at Config.maxPacketSize;
                    // for example 500 available gives a 502-byte buffer and a read of up to 500 at
                    // offset 2.
                    int requiredBufferSize = readBytes + 2 > Config.maxPacketSize
                            ? Config.maxPacketSize : readBytes + 2;
                    readBuffer = new byte[requiredBufferSize];
                    length = input.read(readBuffer, 2, requiredBufferSize - 2);
                }
                else {
                    // With nothing buffered, up to 2048 bytes are read after the 2 header bytes.
                    readBuffer = new byte[2050];
                    length = input.read(readBuffer, 2, 2048);
                }

                // byte 0 is the packet type, byte 1 the first byte read
                readBuffer[0] = 53;
                readBuffer[1] = (byte) firstByte;
            }

            // The end of the client stream (firstByte -1) ends the relay; in that case length
            // still holds the previous value and is not used.
            if (length < 0 || firstByte < 0)
                break;

            // "GET " requests may be answered locally
            if (length > 15 && readBuffer[1] == 71 && readBuffer[2] == 69 && readBuffer[3] == 84
                    && readBuffer[4] == 32) {
                // The string covers the first byte plus the length bytes read after it.
                String request = new String(readBuffer, 1, length + 1);

                StringBuffer response = Config.webInterface.handleRequest(request);
                if (response != null) {
                    // The response goes straight back on the client connection, any pending input
                    // is read once, and the request ends without a tunnel unless one was already
                    // open.
                    PrintStream stream = new PrintStream(connection.openOutputStream());
                    stream.print(new String(response));
                    stream.flush();
                    yield();

                    if (input.available() > 0)
                        input.read(readBuffer);

                    stream.close();
                    return;
                }
            }

            if (!isInitialized && !(isInitialized = openTunnel()))
                return;

            // Length now includes the type byte and the first byte; for example 10 bytes read
            // gives 12, of which 11 are counted as out.
            length += 2;
            counter.addBytesOut(length - 1);

            if (this.codec != null) {
                Packet localPacket = new Packet(readBuffer, length);

                // The buffer size is passed as the limit; with an Unpacker, type 53 just strips
                // the type byte.
                Segment localSegment = codec.decode(localPacket, readBuffer.length);

                // a tunnel opened without a session is not carried on once the mapping is secure
                if (dispatcher.secure)
                    localSegment = session == null ? null : session.crypto.encrypt(localSegment);

                if (localSegment == null)
                    return;

                // A segment larger than Config.maxPacketSize ends the relay instead of being
                // split.
                if (localSegment.length > Config.maxPacketSize)
                    return;

                // writeLength counts the prefix bytes and the next lines count the payload, so the
                // sent total covers both.
                writeLength(localSegment.length, output, counter);
                output.write(localSegment.data, localSegment.offset, localSegment.length);
                counter.addBytesSent(localSegment.length);

                localSegment.data = null;
            }
            output.flush();
            yield();
        }

    }

    // The relay of what comes back runs before the handshake, which waits for the server's key on a
    // secure tunnel.
    private boolean openTunnel() throws IOException {
        // A null connection from Transports means no tunnel, and the relay ends.
        this.outputConnection = Transports.open(null);
        if (outputConnection == null)
            return false;

        this.output = this.outputConnection.openOutputStream();

        Unpacker unpacker = new Unpacker();

        // Hands the tunnel, the client connection, a new Unpacker and the shared session to the
        // dispatcher.
        boolean dispatched = dispatcher.dispatch(outputConnection, connection, unpacker,
                null, session);

        if (!dispatched) {
            // A refused dispatch closes the client connection; handleConnection closes it again,
            // inside its own try.
            this.connection.close();
            return false;
        }
        sendHandshake();
        return true;
    }

    /**
     * Uses the zero-then-count framing that readLength decodes as its two-byte form. Example: an
     * 8-byte client id gives 0, 9, 90, and then the 8 id bytes, so the reader sees a length of 9
     * that covers the type byte and the id.
     */
    private void sendHeader() throws IOException {
        byte headerBuffer[] = new byte[3];

        headerBuffer[0] = 0;
        headerBuffer[1] = (byte) (1 + Config.clientId.length);
        headerBuffer[2] = 90;

        output.write(headerBuffer, 0, headerBuffer.length);
        output.write(Config.clientId, 0, Config.clientId.length);
        counter.addBytesSent(headerBuffer.length + Config.clientId.length);
    }

    // Sets up the local key and waits until the remote key has arrived.
    private void negotiateKey() {
        KeyExchange exchange = new KeyExchange(127, new SecureRandom());
        byte blockArr[] = exchange.toByteArray();
        session.crypto.setKey(blockArr);
        session.localKey = blockArr;
        while (true) {
            if (session.remoteKey != null)
                break;

            try {
                this.wait(1000);
            } catch (InterruptedException e) {
                break;
            }
        }

    }

    private void readPackets() throws IOException {
        int length = 0;

        int resultLength = 0;
        byte resultArr[] = null;
        while (true) {
            // Both the end of the stream and a bad length come back as -1 and end the loop.
            if ((length = readLength()) == -1)
                break;

            resultArr = new byte[length];
            if ((resultLength = readFully(length, resultArr)) == -1)
                break;

            // type 64 carries the remote key, type 66 a counter value
            if (resultArr[0] == 64) {
                // Without a session the key packet is ignored, and continue also skips the yield.
                if (session == null)
                    continue;

                // The key bytes are everything after the type byte.
                byte keyBytes[] = new byte[resultLength - 1];
                System.arraycopy(resultArr, 1, keyBytes, 0, resultLength - 1);
                session.remoteKey = new KeyExchange(keyBytes);
            }
            else if (resultArr[0] == 66) {
                // The value starts right after the type byte and is added to bytes in, not bytes
                // received.
                int value = VarIntReader.readInt(resultArr, 1);
                counter.addBytesIn(value);
            }
            else {
                // Adds the prefix size that writeLength would have used for this length; for
                // example 300 counts as 302.
                counter.addBytesReceived(resultLength + (length < 127 ? 1 : length < 32768 ? 2 : 6));
                if (codec != null) {
                    if (!forwardPacket(resultLength, resultArr)) {
                        break;
                    }
                }

                output.flush();
            }

            yield();
        }
    }

    /**
     * Hosts of 127 characters or more are not sent at all. The block uses the same zero-then-count
     * framing as sendHeader, with type 47 on secure mappings and 49 otherwise.
     */
    private void sendHost() throws IOException {
        int length = 0;

        if ((length = host.length()) < 127 && output != null) {
            byte blockArr[] = new byte[length + 3];
            byte arr[];
            System.arraycopy(arr = host.getBytes(), 0, blockArr, 3, arr.length);
            blockArr[1] = (byte) (1 + length);
            blockArr[2] = dispatcher.secure ? (byte) 47 : (byte) 49;

            output.write(blockArr, 0, blockArr.length);
            counter.addBytesSent(blockArr.length);
        }
    }

    /**
     * Frames the block like sendHost with type 63; blocks of 127 bytes or more are not sent.
     */
    private void writeBlock(byte blockArr[]) throws IOException {
        if (blockArr.length < 127 && output != null) {
            output.write(0);
            output.write(blockArr.length + 1);
            output.write(63);
            output.write(blockArr, 0, blockArr.length);
            counter.addBytesSent(3 + blockArr.length);
        }
    }
}
