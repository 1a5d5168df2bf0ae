/*
 * The array starts with room up to the ordinal of the sample value given to of. Writes past its
 * end grow it under the write lock and log a warning. Reads past the end return null, except in
 * slotAt, which does no range check. setSlot neither locks nor grows, so callers must hold the
 * write lock and stay in range, as store does.
 */
package accessory;

import app.railway.control.Typed;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Stores values in an array indexed by the ordinal of {@link Typed} keys,
 * guarded by a read-write lock.
 */
public final class OrdinalStore<G extends Typed> {
    private static final Logger LOG = Logger.getLogger(OrdinalStore.class.getName());

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Class<?> keyType;
    private Object[] slots;

    private OrdinalStore(Class<?> type, int size) {
        keyType = type;
        slots = new Object[size];
    }

    public static <T extends Typed> OrdinalStore<T> of(T value) {
        // Size is ordinal + 1, so the sample's own slot fits; for example, a sample with ordinal 4
        // gives 5 slots.
        return new OrdinalStore<>(value.getClass(), value.ordinal() + 1);
    }

    private void grow(int index, int oldSize) {
        // Doubles until the index fits. Example: old size 4 and index 9 gives 8, then 16. Only the
        // first oldSize entries are copied.
        int newSize = oldSize << 1;
        while (index >= newSize) {
            newSize <<= 1;
        }
        Object[] newSlots = new Object[newSize];
        System.arraycopy(slots, 0, newSlots, 0, oldSize);
        slots = newSlots;
        LOG.warning(()->"Capacity (" + oldSize + ") not well estimated for " + keyType.getName());
    }

    Object slotAt(int index) {
        ReentrantReadWriteLock.ReadLock l = lock.readLock();
        l.lock();
        try {
            // No range check: an index past the end throws ArrayIndexOutOfBoundsException.
            return slots[index];
        } finally {
            l.unlock();
        }
    }

    void setSlot(int index, Object value) {
        slots[index] = value;
    } // no growing, direct set

    void store(G key, Object value) {
        ReentrantReadWriteLock.WriteLock l = lock.writeLock();
        l.lock();
        try {
            int size = slots.length;
            int ndx = key.ordinal();
            if (ndx >= size) {
                grow(ndx, size);
            }
            setSlot(ndx, value);
        } finally {
            l.unlock();
        }
    }

    public Object get(G key) {
        ReentrantReadWriteLock.ReadLock l = lock.readLock();
        l.lock();
        try {
            int ndx = key.ordinal();
            return ndx < slots.length ? slots[ndx] : null;
        } finally {
            l.unlock();
        }
    }

    /**
     * Inside the range it returns the replaced value. Past the end, a null value neither grows the
     * array nor stores anything, and the result is null.
     */
    public Object put(G key, Object value) {
        ReentrantReadWriteLock.WriteLock l = lock.writeLock();
        l.lock();
        try {
            int size = slots.length;
            int ndx = key.ordinal();
            if (ndx < size) {
                Object result = slots[ndx];
                slots[ndx] = value;
                return result;
            }
            if (value != null) {
                grow(ndx, size);
                slots[ndx] = value;
            }
        } finally {
            l.unlock();
        }
        return null;
    }

    public Object remove(G key) {
        ReentrantReadWriteLock.WriteLock l = lock.writeLock();
        l.lock();
        try {
            int ndx = key.ordinal();
            // Keys past the end were never stored, so null is returned without growing.
            if (ndx >= slots.length) {
                return null;
            }
            Object value = slots[ndx];
            slots[ndx] = null;
            return value;
        } finally {
            l.unlock();
        }
    }
}
