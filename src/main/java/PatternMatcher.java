/**
 * Holds byte patterns built from strings and reports which one starts at a given buffer offset.
 * indexOfMatch tries them in array order and returns the first full match, so an earlier pattern
 * wins over a later one that shares its prefix.
 */
public final class PatternMatcher implements PatternSource {

    public final int indexOfMatch(byte[] buf, int offset) {
        for (int i = 0; i < patterns.length; i++) {
            int j = offset;
            int l = 0;
            
            while (l != patterns[i].length) {
                if ((j < buf.length) && (patterns[i][l] == buf[j])) { j++;l++; }
                else break;
            }
            
            if (l == patterns[i].length) return i;
        }
        
        return -1;
    }
    
    public final byte[] getPattern(int id) {
        if (id < 0) return null;
        if (id >= patterns.length) return null;
        return patterns[id];
    }

    public PatternMatcher(String list, String[] patterns) {
        this.patterns = new byte[patterns.length][];
        for (int i = 0; i < patterns.length; i++) {
            // getBytes uses the platform default charset.
            this.patterns[i] = patterns[i].getBytes();
        }
    }
    
    public byte[][] patterns; // byte[][] of patterns
}
