/*
 * Checks that a ConsoleOutput counter, once given a Listener, writes its byte totals and tunnel
 * count into the form's StringItem after the listener's fixed prefix.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * the phone form: ByteCounter hands its totals to the Listener
 */
public class ListenerTest {
    @Test
    public void formShowsTheTotals() {
        StringItem item = new StringItem("", "");
        Listener listener = new Listener(item, "proxy: 127.0.0.1\n");
        ByteCounter counter = new ConsoleOutput();
        counter.setListener(listener);
        counter.addBytesSent(300);
        counter.addBytesReceived(200);
        counter.addBytesOut(1000);
        counter.setStatus(2);
        // The compressed 500 is 300 sent plus 200 received; 1000 comes from addBytesOut.
        assertEquals("proxy: 127.0.0.1\ncompressed: 500 B\nuncompressed: 1000 B\ntunnels: 2\n", item.getText());
    }
}
