/**
 * a table of byte patterns addressed by index
 */
public interface PatternSource {
    /**
     * A negative result means no entry matches at offset.
     */
    int indexOfMatch(byte[] buf, int offset);

    /**
     * null when id names no entry. TextExpander.expand relies on this.
     */
    byte[] getPattern(int id);
}
