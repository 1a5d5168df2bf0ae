package app.control;

import app.util.Values;

/**
 * Collection of DCC accessory states that have to be refreshed in a cyclic
 * fashion.
 *
 * @param <M> the DCC accessory frame
 *
 */
public final class AccessoryRegistry<M extends Frame> {

    /**
     * Read once when the class loads. The defaults are an interval of 25 and 2 repeats.
     */
    private static final int defaultRefreshInterval = Values.parseInt(System.getProperty("accessory.refresh.interval"), 25);
    private static final int defaultRepeat = Values.parseInt(System.getProperty("accessory.refresh.repeat"), 2);

    private final int refreshInterval;
    private final int repeatLimit;
    /**
     * Slots 0..count-1 hold entries in refresh order, and slots from count on are null.
     */
    private int count;
    private AccessoryEntry[] entries;

    private AccessoryRegistry(int refreshInterval, int repeat) {
        this.refreshInterval = refreshInterval;
        this.repeatLimit = repeat;
        // Capacity doubles when full: 4, 8, 16.
        entries = new AccessoryEntry[4];
        count = 0;
    }

    public static <T extends Frame> AccessoryRegistry<T> create() {
        return new AccessoryRegistry<>(defaultRefreshInterval, defaultRepeat);
    }

    /**
     * Insert given accessory entry in the cyclic array. Remove any existing
     * entry with the same address.
     *
     * @param newEntry accessory entry to add or update
     */
    private synchronized void insertEntry(AccessoryEntry newEntry) {
        int address = newEntry.getId();
        // Only one entry per address. Re-registering replaces it with a fresh entry at the end:
        // [A,B,C] plus A' gives [B,C,A']. The fresh entry restarts both timer and use count.
        for (int i = 0; i < count; i++) {
            AccessoryEntry e = entries[i];
            if (e.getId() == address) {
                // shift the later entries over the old one
                for (int j = i + 1; j < count; j++) {
                    entries[j - 1] = entries[j];
                }
                // place the update at end of the queue
                entries[count - 1] = newEntry;
                return;
            }
        }
        if (count == entries.length) {
            AccessoryEntry[] newEntries = new AccessoryEntry[count << 1];
            for (int i = 0; i < count; i++) {
                newEntries[i] = entries[i];
            }
            entries = newEntries;
        }
        entries[count++] = newEntry;
    }

    /**
     * Get the accessory of an entry.
     *
     * @param e accessory entry
     * @return the accessory
     */
    private M unwrap(AccessoryEntry e) {
        // Unchecked cast; entries are only built in register from M values.
        return (M) e.getAccessory();
    }

    /**
     * Insert given accessory to the collection.
     *
     * @param newItem new frame
     */
    public void register(M newItem) {
        // Non-DCC frames are ignored.
        if (newItem.getType().isFeedbackEnabled()) {
            insertEntry(new AccessoryEntry(newItem));
        }
    }

    /**
     * Get the next accessory that is due for a refresh.
     *
     * @return the accessory, or null if none is due
     */
    public synchronized M next() {
        int size = count;
        if (size == 0) {
            return null;
        }
        AccessoryEntry first = entries[0];
        // Only the head is tested, so null is returned while it waits even if later entries are
        // due. A true result also updates the entry's time and use count.
        if (!first.isReady(refreshInterval)) {
            return null;
        }
        // shift remaining entries and place the first one at the end
        for (int i = 1; i < size; i++) {
            entries[i - 1] = entries[i];
        }
        int uses = first.getUseCount();
        // With repeat 2 and interval 25, an entry is returned twice, each time at least 25 ms
        // after the previous one, and then removed.
        if (uses < repeatLimit) {
            entries[size - 1] = first;
        } else {
            // set last value to null to avoid dangling reference
            entries[--count] = null;
        }
        return unwrap(first);
    }

    static final class AccessoryEntry {

        private final Frame accessory;
        private final int id;
        private long lastTime;
        private int useCount;

        public AccessoryEntry(Frame a) {
            accessory = a;
            id = a.getAddress();
            // Starting at creation time makes the first refresh wait one full interval.
            lastTime = System.currentTimeMillis();
        }

        public int getId() {
            return id;
        }

        /**
         * Test if the given amount of time elapsed from point in time of last
         * check. Update the last-check field afterwards. This method is not
         * synchronized.
         *
         * @param interval minimum time in millis to return true
         * @return true if the required amount of time elapsed
         */
        public boolean isReady(int interval) {
            // Called only from next, which holds the registry lock.
            long now = System.currentTimeMillis();
            if (now < lastTime + interval) {
                return false;
            }
            lastTime = now;
            useCount++;
            return true;
        }

        public int getUseCount() {
            return useCount;
        }

        public Frame getAccessory() {
            return accessory;
        }

        @Override
        public boolean equals(Object another) {
            if (this == another) {
                return true;
            }
            if (another == null || another.getClass() != AccessoryEntry.class) {
                return false;
            }
            AccessoryEntry that = (AccessoryEntry) another;
            return accessory.equals(that.accessory);
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "DCC accessory (" + id + ") : " + accessory;
        }
    }
}
