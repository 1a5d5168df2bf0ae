/*
 * Maps int keys to IntValued constants through a dense array: the constructor finds the smallest
 * and largest value, allocates one slot for each value in that range and stores each element at
 * its value minus the minimum. getOrDefault shifts a key by offset and falls back to the default
 * for keys outside the range or in empty slots.
 */
package app.util;

public final class EnumValueMap<T extends IntValued<T>> {
    private final ImmutableSet<T> map;
    private final int offset;
    private final Object[] values;
    
    private EnumValueMap() {
        this.map = ImmutableSet.empty();
        this.values = new Object[0];
        this.offset = 0;
    }

    /**
     * Example: values -2, 0 and 3 give min -2, offset 2 and length 6, with slots 0, 2 and 5
     * filled; two elements with the same value leave the later one in the slot.
     */
    private EnumValueMap(T[] elements) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        
        for (T element : elements) {
            int value = element.getValue();
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }
        int offset = -min;
        int length = max - min + 1;
        
        Object[] values = new Object[length];
        for (T element : elements) {
            values[element.getValue()-min] = element;
        }
        this.map = ImmutableSet.unsafeOf(elements);
        this.values = values;
        this.offset = offset;        
    }

    private T valueAt(int index) {
        @SuppressWarnings("unchecked")
        T result = (T) values[index];
        return result;
    }
    
    public static <V extends IntValued<V>> EnumValueMap<V> of(V... elements) {
        // Null or no elements give the empty map, for which every lookup returns the default.
        return elements == null || elements.length == 0 ? new EnumValueMap<V>() : new EnumValueMap<V>(elements);
    }

    public ImmutableSet<T> getMap() {
        return this.map;
    }
    
    public T getOrDefault(int key, T defaultValue) {
        // With offset 2, key 3 gives index 5, while key -3 gives index -1 and so returns the
        // default.
        int index = key + this.offset;
        if (index >= 0 && index < this.values.length) {
            T value = this.valueAt(index);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    
    @Override
    public String toString() {
        return "EnumValueMap offset=" + this.offset + ", values=" + this.map;
    }
    
}
