/**
 * the table pass of packet type 60: TextExpander's, over SmtpProtocol.commands
 */
public final class BinaryExpander extends TextExpander {
    public BinaryExpander() {
        // Same escape byte, encode and expand as TextExpander; only the table differs.
        super(SmtpProtocol.commands);
    }
}
