/**
 * simple thread pool. required for multithreading
 */
public final class Callback {
    /** number of items */
    protected int size;
    /** items */
    public RelayThread[] items;
    /** item allocation */
    private boolean[] available;
    /** how many items available */
    protected int availableCount = 0;
    /** last released item */
    private int lastIndex = 0;
    /** time to wait */
    private long waitTimeout = 10000;
    /** lowest number of available items seen */
    private int minAvailable;
    
    /**
     * Counts the free slots and checks them against availableCount. This is checked only by
     * initialize.
     */
    private synchronized boolean isConsistent() {
        int j = 0;
        for (int i = 0; i<size; i++) if (available[i]) j++;
        if (j == availableCount) return true;
        else return false;
    }
    
    // allocator; returns null if nothing got free after two waits
    public final synchronized RelayThread acquire() throws InterruptedException {
            
        // try twice, waiting in between
        for (int tries = 0; tries < 2; tries++) {
            // try last one first...................
            if (available[lastIndex]) {
                // Each of two rounds scans, starting with the most recently released slot, and
                // then waits up to waitTimeout ms. After the second wait it returns null without
                // scanning again, so a caller can be held about 20 s.
                available[lastIndex] = false;
                availableCount--;
                trackMinimum();
                return items[lastIndex];
            }

            // ...then try looking for next one
            for (int i = 0; i<size; i++) {
                if (available[i]) {
                    available[i] = false;
                    availableCount--;
                    trackMinimum();
                    return items[i];
                }
            }

            // now just wait for someone frees it
            wait(waitTimeout);
        }
        return null;
    }
    
    public final synchronized void release(int index) {
        // An index of -1 is ignored.
        if (index != -1) {
            available[index] = true;
            availableCount++;
            lastIndex = index;
            // Wakes one thread waiting in acquire.
            notify();
        }
    }
    
    private synchronized boolean initialize(int size) {
        // initialize this
        this.size = size;
        // minAvailable starts at the full size and trackMinimum only lowers it.
        minAvailable = size;

        items = new RelayThread[size];
        available = new boolean[size];
        for (int i = 0; i<this.size; i++) {
            items[i] = new RelayThread();
            items[i].attach(i, this);
            available[i] = true;
        }
        availableCount = this.size;
        lastIndex = 0;

        return isConsistent();
    }

    public Callback(int size) {
        // initialize 
        this.initialize(size);
    }

    /**
     * returns the current number of active threads
     */
    public final int getInUseCount() {
        // This is the number of items currently acquired.
        return size - availableCount;
    }
    
    /**
     * keeps the lowest number of available items
     */
    private void trackMinimum() {
        // Uses <= so that an equal count also updates.
        if (availableCount <= minAvailable) {
            minAvailable = availableCount;
        }
    }
}
