/*
 * Holds, per item, the Cancellable resource registered for it; every method locks the instance, so
 * a drain that copies all values and then clears the map can never interleave with a put.
 */
package accessory;

import app.railway.control.Cancellable;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Map;

public final class ItemMap<T> {
    private final Map<T, Cancellable> items = MapFactory.newHashMap();
    
    
    public synchronized Cancellable put(final T item, final Cancellable resource) {
        return items.put(item, resource);
    }
    
    public synchronized ImmutableList2<Cancellable> drain() {
        final ImmutableList2<Cancellable> result = ImmutableList2.copyOf(items.values());
        items.clear();
        return result;
    }
    
    /**
     * Compares by identity, not equals, and removes only the first matching entry; returning at
     * once stops the loop right after the map has been modified.
     */
    public synchronized boolean removeValue(final Cancellable value) {
        for (final Map.Entry<T, Cancellable> entry : items.entrySet()) {
            if (entry.getValue() == value) {
                items.remove(entry.getKey());
                return true;
            }
        }
        return false;
    }
    
    public synchronized boolean contains(final T key) {
        return items.containsKey(key);
    }
    
    
    public synchronized int size() {
        return items.size();
    }
    
    public synchronized Cancellable remove(final T key) {
        return items.remove(key);
    }
}
