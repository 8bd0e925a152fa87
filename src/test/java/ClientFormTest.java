/*
 * Runs the client end to end as a child JVM, driving it only over sockets. A certificate, a tunnel
 * server process and an origin HTTP server start once for the class. Each test starts its own
 * midlet, which stopMidlet ends afterwards. Tests change settings through GET requests to the
 * configuration pages, whose query strings hold an action and its fields separated by semicolons.
 * They then check what reaches the origin, the mapped targets and the midlet's pages. Reader
 * threads copy each child's output into a StringBuffer, and waitFor polls that buffer for values
 * such as the tunnel server's port.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * each job from the README's start: ClientForm in MicroEmulator (Headless), the tunnel server
 * stand-in, and targets on loopback
 */
public class ClientFormTest {
    /**
     * Children run on the same runtime as the tests. CP comes from the midlet.classpath property;
     * if that property is unset, a null enters the command and starting a child fails.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final String CP = System.getProperty("midlet.classpath");
    /**
     * The midlet answers this URL itself when it arrives as a proxy request on the proxy port, so
     * no name lookup is involved.
     */
    static final String CFG = "http://toonel.cfg";
    /**
     * A second loopback address lets tests tell mapped targets apart from the origin, and lets
     * sslMappingEncryptsTheTunnel search the tunnel link for this host name.
     */
    static final InetAddress MAPPED_HOST = address("127.0.0.2");
    static File dir;
    static Process tunnel;
    /**
     * A StringBuffer because a reader thread appends to it while the test thread reads it.
     */
    static final StringBuffer tunnelLog = new StringBuffer();
    static int tunnelPort;
    static HttpServer origin;
    /**
     * Volatile because the origin's handler thread writes it and the test thread reads it once
     * request has returned.
     */
    static volatile byte[] posted;
    /**
     * A long, repetitive body, so the compressed counters should fall below the uncompressed ones.
     */
    static final String PAGE = CodecTest.repeat("<tr><td>Content-Type: text/html</td><td>", 500);

    Process midlet;
    final StringBuffer midletLog = new StringBuffer();

    /**
     * Turns the checked lookup exception into an unchecked one so this can initialize a static
     * final field.
     */
    static InetAddress address(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The temporary directory holds the keystore and, in settingsSurviveARestart, the midlet's
        // home directory.
        dir = Files.createTempDirectory("clientform").toFile();
        // the TLS target's certificate, which the stand-in trusts
        run(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", dir + "/tls.p12", "-storepass", "secret1"));
        // The tunnel server gets 0 as its argument and reports its port in a line "on port N";
        // waitFor returns the text between "on port " and the next newline.
        tunnel = start(tunnelLog, "-Djavax.net.ssl.trustStore=" + dir + "/tls.p12", "-Djavax.net.ssl.trustStorePassword=secret1",
                "TunnelServer", "0");
        tunnelPort = Integer.parseInt(waitFor(tunnelLog, "on port ", "\n"));
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path answers 200 with PAGE. A POST body is stored before the answer is sent, so
        // posted is already set when request returns.
        origin.createContext("/", exchange -> {
            byte[] body = PAGE.getBytes();
            if (exchange.getRequestMethod().equals("POST")) posted = readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
    }

    @AfterClass
    public static void stopServers() {
        tunnel.destroy();
        origin.stop(0);
    }

    @After
    public void stopMidlet() throws Exception {
        // Waiting for the exit lets the next midlet bind the same proxy port.
        // settingsSurviveARestart also calls this method directly to restart.
        if (midlet != null) midlet.destroy();
        if (midlet != null) midlet.waitFor();
    }

    static void run(ProcessBuilder builder) throws Exception {
        assertEquals(0, builder.redirectErrorStream(true).start().waitFor());
    }

    static Process start(final StringBuffer log, String... args) throws Exception {
        // The command is java -cp CP followed by args, with args[0] at index 3.
        String[] command = new String[args.length + 3];
        command[0] = JAVA;
        command[1] = "-cp";
        command[2] = CP;
        System.arraycopy(args, 0, command, 3, args.length);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Copies each byte as one char until end of stream, which comes when the child exits; read
        // errors just end the copying.
        new Thread() {
            public void run() {
                try {
                    InputStream in = process.getInputStream();
                    for (int c; (c = in.read()) != -1;) log.append((char) c);
                } catch (Exception e) {
                }
            }
        }.start();
        return process;
    }

    static String waitFor(StringBuffer log, String before, String after) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds. For example, a log holding "listening
        // on port 40123\n" with before "on port " and after "\n" gives "40123".
        for (int i = 0; i < 200; i++) {
            int p = log.indexOf(before);
            if (p >= 0 && log.indexOf(after, p + before.length()) > 0) return log.substring(p + before.length(), log.indexOf(after, p + before.length()));
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + before + "\" in " + log);
    }

    /** starts ClientForm as the README does, with its record store kept in home when rms is "file" */
    void startMidlet(File home, String rms) throws Exception {
        // user.home points the record store at home when rms is "file"; with "memory" the settings
        // end with the process.
        midlet = start(midletLog, "-Duser.home=" + home, "org.microemu.app.Headless", "--rms", rms, "ClientForm");
        // Polls up to 200 times at 100 ms. get returns "" while nothing listens on the proxy port,
        // so indexOf stays -1 until the statistics page answers.
        for (int i = 0; i < 200 && get(CFG + "/").indexOf("open tunnels") < 0; i++) Thread.sleep(100);
        assertTrue(midletLog.toString(), get(CFG + "/").indexOf("open tunnels") > 0);
    }

    void startMidlet() throws Exception {
        startMidlet(dir, "memory");
    }

    /** TUN on the about page, and the tunnel server's port as entry 1's remote port */
    static void useTunnel(int port) throws Exception {
        get(CFG + "/about.html/?a;127.0.0.1;");
        get(CFG + "/map.html/?a;1;127.0.0.1;8080;" + port + "|0");
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, so the peer must close for this to return.
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** a request through the proxy port; the whole answer, or "" when the proxy is not there */
    static byte[] request(String method, String url, byte[] body) throws Exception {
        Socket socket = new Socket();
        try {
            // A 2 s connect limit makes an absent proxy return an empty answer quickly.
            socket.connect(new InetSocketAddress("127.0.0.1", Config.proxyPort), 2000);
        } catch (Exception e) {
            return new byte[0];
        }
        socket.setSoTimeout(20000);
        OutputStream out = socket.getOutputStream();
        // Sends an HTTP/1.0 request with a Content-Length, even 0 for GET; readAll then waits for
        // the peer to close after its answer.
        out.write((method + " " + url + " HTTP/1.0\r\nHost: x\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        out.write(body);
        out.flush();
        byte[] answer = readAll(socket.getInputStream());
        socket.close();
        return answer;
    }

    static String get(String url) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the string compares with PAGE byte for byte.
        return new String(request("GET", url, new byte[0]), "ISO-8859-1");
    }

    static long counter(String page, String name, int nth) {
        int p = -1;
        // Finds occurrence nth (counting from 0) of "name: " and parses the digits up to the next
        // space. For example, "uncompressed: 1234 B" with nth 0 gives 1234.
        for (int i = 0; i <= nth; i++) p = page.indexOf(name + ": ", p + 1);
        return Long.parseLong(page.substring(p + name.length() + 2, page.indexOf(' ', p + name.length() + 2)));
    }

    /** a server on MAPPED_HOST that greets first, then answers one line, as SMTP and POP3 do */
    static int greeter(final ServerSocket server) throws Exception {
        // Serves exactly one client: it sends a greeting, echoes one line prefixed by "+OK ", then
        // closes both sockets. The socket is bound before this runs, so a client can connect
        // before accept is reached.
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    s.getOutputStream().write("+OK secret greeting\r\n".getBytes());
                    s.getOutputStream().write(("+OK " + readLine(s.getInputStream())).getBytes());
                    s.close();
                    server.close();
                } catch (Exception e) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    static String readLine(InputStream in) throws Exception {
        StringBuffer line = new StringBuffer();
        // Stops after the first newline, which is kept, or at end of stream.
        for (int c; line.indexOf("\n") < 0 && (c = in.read()) != -1;) line.append((char) c);
        return line.toString();
    }

    static int freePort() throws Exception {
        // Returns a port that was free when checked, by binding port 0 and closing it.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** talks to a mapped local port: the greeting, then one line and its answer */
    static String converse(int port) throws Exception {
        // connect retries until the dispatcher listens. The greeting is read before anything is
        // written because the target speaks first.
        Socket s = connect(port);
        s.setSoTimeout(20000);
        String greeting = readLine(s.getInputStream());
        s.getOutputStream().write("USER secret-user\r\n".getBytes());
        String answer = greeting + readLine(s.getInputStream());
        s.close();
        return answer;
    }

    @Test
    public void statisticsPageAnswersOnTheProxyPort() throws Exception {
        startMidlet();
        String page = get(CFG + "/");
        assertTrue(page, page.startsWith("HTTP/1.0 200"));
        // On a fresh midlet, no bytes have been counted yet.
        assertEquals(0, counter(page, "uncompressed", 0));
        assertTrue(page.indexOf("open tunnels") > 0);
    }

    @Test
    public void proxyCarriesGetAndPostCompressed() throws Exception {
        startMidlet();
        useTunnel(tunnelPort);
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page";
        String answer = get(url);
        // The body after the header block must be PAGE exactly.
        assertEquals(PAGE, answer.substring(answer.indexOf("\r\n\r\n") + 4));
        byte[] body = CodecTest.repeat("name=value&", 800).getBytes();
        request("POST", url, body);
        // An 11-byte text repeated 800 times must reach the origin unchanged.
        assertArrayEquals(body, posted);
        String stats = get(CFG + "/");
        // Checks the first two pairs of counters on the page: each compressed value must be below
        // its uncompressed partner.
        for (int i = 0; i < 2; i++) assertTrue(stats, counter(stats, "..compressed", i) < counter(stats, "uncompressed", i));
        // The GET and the POST each bring back PAGE, so at least twice its length was counted.
        assertTrue(counter(stats, "uncompressed", 0) >= PAGE.length() * 2);
    }

    @Test
    public void mappedPortCarriesAServerThatSpeaksFirst() throws Exception {
        startMidlet();
        useTunnel(tunnelPort);
        int target = greeter(new ServerSocket(0, 1, MAPPED_HOST));
        int local = freePort();
        get(CFG + "/map.html/?a;0;127.0.0.2;" + local + ";" + target + "|0");
        assertEquals("+OK secret greeting\r\n+OK USER secret-user\r\n", converse(local));
        // SSL turned on while a plain conversation is open ends it, and its relay thread lives on
        target = greeter(new ServerSocket(0, 1, MAPPED_HOST));
        get(CFG + "/map.html/?a;5;127.0.0.2;" + local + ";" + target + "|0");
        Socket s = connect(local);
        readLine(s.getInputStream());
        get(CFG + "/map.html/?a;5;127.0.0.2;" + local + ";" + target + "|1");
        s.getOutputStream().write("USER secret-user\r\n".getBytes());
        // Switching the open mapping to SSL must close the plain conversation, so the next read
        // sees end of stream.
        assertEquals(-1, s.getInputStream().read());
        Thread.sleep(500);
        // The half second gives the relay thread time to fail visibly in the midlet's output if it
        // is going to.
        assertEquals(-1, midletLog.indexOf("NullPointerException"));
    }

    @Test
    public void sslMappingEncryptsTheTunnel() throws Exception {
        startMidlet();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new java.io.FileInputStream(dir + "/tls.p12"), "secret1".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "secret1".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The target speaks TLS with the generated key; the tunnel server was started trusting
        // this keystore.
        tls.init(factory.getKeyManagers(), null, null);
        int target = greeter(tls.getServerSocketFactory().createServerSocket(0, 1, MAPPED_HOST));
        // a tap between the program and the stand-in keeps what crosses the tunnel link
        final ServerSocket tap = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream link = new ByteArrayOutputStream();
        new Thread() {
            public void run() {
                try {
                    // Accepts only the midlet's first tunnel link and pipes it to the tunnel
                    // server in both directions, copying every byte into link.
                    Socket a = tap.accept();
                    Socket b = new Socket("127.0.0.1", tunnelPort);
                    pipe(b.getInputStream(), a.getOutputStream(), link);
                    pipe(a.getInputStream(), b.getOutputStream(), link);
                } catch (Exception e) {
                }
            }
        }.start();
        useTunnel(tap.getLocalPort());
        int local = freePort();
        get(CFG + "/map.html/?a;0;127.0.0.2;" + local + ";" + target + "|1");
        assertEquals("+OK secret greeting\r\n+OK USER secret-user\r\n", converse(local));
        tap.close();
        String crossed = new String(link.toByteArray(), "ISO-8859-1");
        // The target's host name must cross the link, while no text of the conversation may.
        assertTrue(crossed.indexOf("127.0.0.2") > 0);
        assertEquals(-1, crossed.indexOf("secret"));
    }

    static void pipe(final InputStream in, final OutputStream out, final ByteArrayOutputStream copy) {
        new Thread() {
            public void run() {
                try {
                    for (int c; (c = in.read()) != -1;) {
                        // Both pipe threads write to the same copy, so each write holds its lock.
                        synchronized (copy) {
                            copy.write(c);
                        }
                        out.write(c);
                    }
                    // Closing out passes an end of stream on to the other side.
                    out.close();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Test
    public void mapPageAddsEditsAndDeletes() throws Exception {
        startMidlet();
        int first = freePort(), second = freePort();
        String page = get(CFG + "/map.html/?a;0;mail.example.org;" + first + ";25|0");
        // The page labels an entry on port 25 as an inactive SMTP server.
        assertTrue(page.indexOf("inactive:SMTP Server") > 0);
        assertTrue(page.indexOf("\">\r\nmail.example.org") > 0);
        connect(first).close();
        get(CFG + "/map.html/?a;5;mail.example.org;" + second + ";110|1");
        connect(second).close();
        // Moving entry 5 to another port closes the old listener.
        assertRefused(first);
        // the entry turned local on the same port becomes a proxy there
        get(CFG + "/map.html/?a;5;127.0.0.1;" + second + ";8088|0");
        Socket s = connect(second);
        s.getOutputStream().write(("GET " + CFG + "/ HTTP/1.0\r\n\r\n").getBytes());
        assertTrue(new String(readAll(s.getInputStream())).indexOf("open tunnels") > 0);
        get(CFG + "/map.html/?a;5;mail.example.org;" + second + ";110|1");
        // entry 1 keeps its host and no SSL; entries 0 and 1 cannot be deleted
        get(CFG + "/map.html/?a;1;other.example.org;8080;9999|1");
        get(CFG + "/map.html/?d;1");
        page = get(CFG + "/map.html/?d;0");
        // Entry 1 took only the new remote port, keeping its host and SSL off. Entries 0 and 1 are
        // still listed after the delete requests.
        assertTrue(page.indexOf("\"127.0.0.1;8080;9999|0|") > 0);
        assertTrue(page.indexOf("mail.example.org;" + second + ";110|1|") > 0);
        page = get(CFG + "/map.html/?d;5");
        assertEquals(-1, page.indexOf("mail.example.org"));
        assertRefused(second);
    }

    /** a mapped port, once its dispatcher listens */
    static Socket connect(int port) throws Exception {
        // Retries up to 50 times, 100 ms apart, while the dispatcher starts; the last attempt lets
        // its exception through.
        for (int i = 0; i < 50; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        return new Socket("127.0.0.1", port);
    }

    static void assertRefused(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            fail("port " + port + " still accepts");
        } catch (Exception expected) {
        }
    }

    @Test
    public void webSettingsAreShownAndSentToTheTunnelServer() throws Exception {
        startMidlet();
        useTunnel(tunnelPort);
        get(CFG + "/web.html/?a;50;2;2");
        // A quality of "abc" must change none of the three settings set just before.
        String page = get(CFG + "/web.html/?a;abc;1;0");
        assertTrue(page.indexOf("value=50 ") > 0);
        assertTrue(page.indexOf("value=2 SELECTED>Medium") > 0);
        assertTrue(page.indexOf("value=2 SELECTED>Low") > 0);
        get("http://127.0.0.1:" + origin.getAddress().getPort() + "/");
        // A request through the tunnel makes the tunnel server log the settings it received; the
        // third field, 2, arrives as a 1 KB buffer.
        assertEquals("50, gif 2, buffer 1", waitFor(tunnelLog, "picture quality ", " KB"));
    }

    @Test
    public void aboutPageShowsTheProxyAndSetsTun() throws Exception {
        startMidlet();
        // A host with a space is refused, so TUN keeps its initial value.
        String page = get(CFG + "/about.html/?a;bad%20host;");
        assertTrue(page.indexOf("Version: " + AppInfo.version) > 0);
        assertTrue(page.indexOf("127.0.0.1 port 8080") > 0);
        assertTrue(page.indexOf("name=tun value=\"tunnel.invalid\"") > 0);
        get(CFG + "/map.html/?a;1;127.0.0.1;8080;" + tunnelPort + "|0");
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/";
        // While TUN names no reachable host, the proxy closes the request without any answer.
        assertEquals("", get(url));
        page = get(CFG + "/about.html/?a;127.0.0.1;");
        assertTrue(page.indexOf("name=tun value=\"127.0.0.1\"") > 0);
        assertTrue(get(url).endsWith(PAGE));
    }

    @Test
    public void shutdownPageHaltsTheDispatchers() throws Exception {
        startMidlet();
        assertTrue(get(CFG + "/shutdown.html/").indexOf("bye...") > 0);
        // Gives the dispatchers time to close before the proxy port is probed.
        Thread.sleep(300);
        assertRefused(Config.proxyPort);
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        File home = new File(dir, "home");
        // A file record store under its own home keeps the settings across the restart below.
        startMidlet(home, "file");
        get(CFG + "/web.html/?a;40;3;0");
        get(CFG + "/about.html/?a;127.0.0.1;");
        get(CFG + "/map.html/?a;0;mail.example.org;2525;25|1");
        stopMidlet();
        startMidlet(home, "file");
        String page = get(CFG + "/web.html/");
        assertTrue(page.indexOf("value=40 ") > 0);
        assertTrue(page.indexOf("value=3 SELECTED>Low") > 0);
        // The page spells the first memory choice "Hight", and the assertion must match that
        // spelling.
        assertTrue(page.indexOf("value=0 SELECTED>Hight") > 0);
        assertTrue(get(CFG + "/about.html/").indexOf("name=tun value=\"127.0.0.1\"") > 0);
        assertTrue(get(CFG + "/map.html/").indexOf("mail.example.org;2525;25|1|40") > 0);
    }
}
