import javax.microedition.lcdui.StringItem;

/**
 * the phone screen: a text item that shows the log, then a summary and the running totals
 */
public final class Listener {
    private StringItem item;
    /** the text that the totals are shown under */
    private String text;

    public Listener(StringItem item, String text) {
        this.item = item;
        this.text = text;
    }

    /**
     * Appends, so everything logged since the last show stays visible.
     */
    public final synchronized void log(String s) {
        item.setText(item.getText() + s);
    }

    /**
     * s replaces the whole text and becomes the heading that update writes under.
     */
    public final synchronized void show(String s) {
        text = s;
        item.setText(s);
    }

    /**
     * Replaces the log with the totals. For example, 150000 bytes show as "146 KB".
     */
    public final synchronized void update(long compressed, long uncompressed, int tunnels) {
        item.setText(text + "compressed: " + Config.sizeValue(compressed) + Config.sizeUnit(compressed)
                + "\nuncompressed: " + Config.sizeValue(uncompressed) + Config.sizeUnit(uncompressed)
                + "\ntunnels: " + tunnels + "\n");
    }
}
