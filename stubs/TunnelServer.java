import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.net.ssl.SSLSocketFactory;

/**
 * STAND-IN for the tunnel server, which can't be had: a small working replacement that speaks
 * ../shared/protocol.md on 127.0.0.1. Each tunnel is decoded with the project's own Unpacker
 * (and SessionCipher on a secure tunnel), relayed to its target (the 49/47 target, else the
 * absolute URL of the first HTTP request), and what the target answers goes back encoded with
 * the project's own Compressor. It prints what each handshake tells it.
 *
 * java -cp target/classes:target/stubs:target/dependency/microemulator-2.0.4.jar TunnelServer PORT
 */
public final class TunnelServer extends Thread {
    private final Socket client;
    private Socket target;
    private SessionCipher crypto;
    private int chunk = Config.defaultBufferSize;

    TunnelServer(Socket client) {
        this.client = client;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("tunnel server stand-in on port " + server.getLocalPort());
        while (true) {
            new TunnelServer(server.accept()).start();
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] tag = new byte[4];
            in.readFully(tag);
            String secureTarget = null;
            BigInteger[] key = null;
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] p;
            while ((p = readPacket(in)) != null) {
                if (p[0] == 90) {
                    System.out.println(new String(tag) + " client id: " + new String(p, 1, p.length - 1));
                } else if (p[0] == 49) {
                    open(new String(p, 1, p.length - 1), false);
                } else if (p[0] == 47) {
                    secureTarget = new String(p, 1, p.length - 1);
                    key = newKey();
                    byte[] modulus = key[0].toByteArray();
                    byte[] packet = new byte[modulus.length + 1];
                    packet[0] = 64;
                    System.arraycopy(modulus, 0, packet, 1, modulus.length);
                    write(packet, packet.length);
                } else if (p[0] == 63 && key != null) {
                    byte[] sessionKey = new BigInteger(1, Arrays.copyOfRange(p, 1, p.length)).modPow(key[1], key[0]).toByteArray();
                    crypto = new SessionCipher();
                    crypto.setKey(sessionKey);
                    // the server's side: what the client sends out comes in here
                    Cipher t = crypto.out;
                    crypto.out = crypto.in;
                    crypto.in = t;
                    System.out.println("session key received");
                    open(secureTarget, true);
                } else if (p[0] == 65) {
                    chunk = (p[3] & 0xFF) * 1024;
                    System.out.println("settings: picture quality " + p[1] + ", gif " + p[2] + ", buffer " + (p[3] & 0xFF) + " KB");
                } else {
                    Packet packet = new Packet(p, p.length);
                    if (p[0] == 62 && crypto != null) packet = crypto.decrypt(packet);
                    Segment data = new Unpacker().decode(packet, Config.maxPacketSize);
                    if (data == null) break;
                    if (target == null) {
                        // the local proxy: the target is the absolute URL of the first request line
                        head.write(data.data, data.offset, data.length);
                        String text = new String(head.toByteArray());
                        if (text.indexOf('\n') < 0) continue;
                        open(text.substring(text.indexOf(' ') + 1, text.indexOf(' ', text.indexOf(' ') + 1)), false);
                        target.getOutputStream().write(head.toByteArray());
                    } else {
                        target.getOutputStream().write(data.data, data.offset, data.length);
                    }
                }
            }
        } catch (Exception e) {
            if (!client.isClosed()) System.out.println("tunnel: " + e);
        } finally {
            close();
        }
    }

    /** opens "http://host[:port][/...]" (port 80 when absent), and starts sending back what it answers */
    private void open(String url, boolean tls) throws IOException {
        System.out.println("target: " + url + (tls ? " (TLS)" : ""));
        String host = url.substring(url.indexOf("://") + 3);
        if (host.indexOf('/') >= 0) host = host.substring(0, host.indexOf('/'));
        int port = 80;
        if (host.indexOf(':') >= 0) {
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
            host = host.substring(0, host.indexOf(':'));
        }
        target = tls ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        new Thread() {
            public void run() {
                try {
                    InputStream from = target.getInputStream();
                    Compressor compressor = new Compressor();
                    int size = Math.min(chunk, Config.maxPacketSize - 1);
                    while (true) {
                        byte[] buffer = new byte[size + 1];
                        int n = from.read(buffer, 1, size);
                        if (n < 0) break;
                        buffer[0] = 53;
                        Segment segment = compressor.decode(new Packet(buffer, n + 1), buffer.length);
                        if (crypto != null) segment = crypto.encrypt(segment);
                        write(segment.data, segment.length);
                    }
                } catch (IOException e) {
                } finally {
                    close();
                }
            }
        }.start();
    }

    private void close() {
        try {
            client.close();
            if (target != null) target.close();
        } catch (IOException e) {
        }
    }

    private static BigInteger[] newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1000, Session.EXPONENT));
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        return new BigInteger[] { key.getModulus(), key.getPrivateExponent() };
    }

    /** a packet with its length in front, as RelayThread writes and reads them */
    private synchronized void write(byte[] data, int length) throws IOException {
        OutputStream out = client.getOutputStream();
        if (length < 127) {
            out.write(-length);
        } else if (length < 32768) {
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(new byte[] { 0, 0, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
        }
        out.write(data, 0, length);
        out.flush();
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;
        int length;
        if ((byte) first < 0) {
            length = -(byte) first;
        } else {
            length = first << 8 | in.readUnsignedByte();
            if (length == 0) length = in.readInt();
        }
        byte[] packet = new byte[length];
        in.readFully(packet);
        return packet;
    }
}
