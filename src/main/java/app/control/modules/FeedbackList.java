/*
 * Keeps the feedback ranges of all devices in one list and maps a device-local contact number to a
 * global feedback address. The list is never changed in place: addRange replaces it with a new
 * immutable list under the lock, so readers keep a consistent snapshot.
 */
package app.control.modules;

import app.util.ImmutableList2;

import java.util.Iterator;

public final class FeedbackList implements Iterable<FeedbackRange> {
    // ========== fields ==========
    
    private ImmutableList2<FeedbackRange>
        ranges = ImmutableList2.empty();
    
    
    // ========== methods ==========
    
    public int findAddress(int deviceId, int localAddress) {
        // Returns the first match in insertion order; -1 means no range of this device contains
        // the local address.
        for (FeedbackRange range: getRanges()) {
            if ((range.address == deviceId) && range.containsAddress(localAddress))
                return range.baseAddress + localAddress;
        }
        
        return -1;
    }
    
    public synchronized ImmutableList2<FeedbackRange> getRanges() {
        return ranges;
    }
    
    public synchronized void addRange(FeedbackRange.BusType type, int address, int offset, int count) {
        int baseAddress;
        
        // The first range starts at global address 0.
        if (ranges.isEmpty())
            baseAddress = 0;
        else {
            FeedbackRange prev = ranges.last();
            
            if (prev.address == address) {
                // skip a repetition of the last range
                if ((prev.offset == offset) && (prev.count == count))
                    return;

                // A further range of the same device shares the previous base, so its local
                // addresses stay distinct only through offset and count.
                baseAddress = prev.baseAddress;
            } else {
                // Each new device starts at least 1000 addresses after the previous one: device 1
                // with offset 0 and count 16 at base 0 puts the next device at base 1000.
                baseAddress = prev.baseAddress + prev.offset + Math.max(prev.count, 1000);
            }
        }
        
        ranges = ranges.plus(new FeedbackRange(type, address, baseAddress, offset, count));
    }
    
    public boolean isEmpty() {
        return getRanges().isEmpty();
    }
    
    @Override
    public Iterator<FeedbackRange> iterator() {
        return getRanges().iterator();
    }

    @Override
    public String toString() {
        return "Devices=" + ranges;
    }
}
