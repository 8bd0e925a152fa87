// prints log messages to the console
public final class ConsoleOutput extends ByteCounter {

    /**
     * Prints the text as is, so callers add their own line endings.
     */
    public final void log(String text) {
        System.out.print(text);
    }
}
