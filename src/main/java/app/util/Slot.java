/*
 * Holds one volatile reference that can be read or cleared; both empty factories return one shared
 * slot holding null, cast to the requested type.
 */
package app.util;

public final class Slot<T> {

    @SuppressWarnings("unchecked")
    private static final Slot<Object> EMPTY = new Slot<Object>(null);
    private volatile T value;
    
    public Slot(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Slot<T> empty(Class<T> type) {
        return (Slot<T>) EMPTY;
    }
    
    @SuppressWarnings("unchecked")
    public static <T> Slot<T> empty() {
        return (Slot<T>) EMPTY;
    }
    
    public void clear() {
        // The write is volatile, so other threads' get calls see null afterwards.
        this.value = null;
    }
    
    public T get() {
        return this.value;
    }
    
}
