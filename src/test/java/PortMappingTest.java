/*
 * Tests PortMapping.parse on semicolon-separated lines of local port, host, remote port and
 * optional flag, checking refusals, serialize round trips and sample entries that must not
 * connect.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PortMappingTest {
    /**
     * Any exception passes; a normal return fails with the line as message.
     */
    static void assertRefused(String line) {
        try {
            PortMapping.parse(line);
            fail(line);
        } catch (Exception expected) {
        }
    }

    @Test
    public void parseRefusesMalformedLines() {
        // Too few fields, an empty or non-numeric port, and ports 0 or 70000 must all throw.
        assertRefused("8080");
        assertRefused("8080;host");
        assertRefused(";host;25");
        assertRefused("port;127.0.0.1;8088");
        assertRefused("0;localhost;8088");
        assertRefused("70000;127.0.0.1;8088");
    }

    @Test
    public void parseReadsWhatSerializeWrites() throws Exception {
        assertEquals("8995;pop.example.org;995;ssl", PortMapping.parse(" 8995 ; pop.example.org ; 995 ; ssl").serialize());
        // Spaces are trimmed and ssl kept, but tls is dropped by serialize.
        assertEquals("25;smtp.example.org;25", PortMapping.parse("25;smtp.example.org;25;tls").serialize());
    }

    @Test
    public void sampleEntriesStayInactive() throws Exception {
        assertFalse(PortMapping.parse("25;SMTP Server [Outgoing mail sample];25").connect(new ConsoleOutput()));
        assertFalse(PortMapping.parse("25;smtp.example.org;port").connect(new ConsoleOutput()));
    }
}
