/*
 * Set kept sorted by natural order in a DequeList. add binary-searches for the element and either
 * inserts it at the point the search reports or overwrites the stored element that compares equal,
 * so iteration runs in ascending order.
 */
package app.util;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;

public final class SortedArraySet<E extends Comparable<E>> extends AbstractSet<E> {
    
    /**
     * Orders by compareTo, so two elements count as the same entry whenever compareTo returns 0,
     * even if equals differs.
     */
    @SuppressWarnings("unchecked")
    private final Comparator<E> comparator = new NaturalOrderComparator(this);
    private final DequeList<E> elements;
    
    private SortedArraySet(int capacity) {
        super();
        // create passes 0; growth is left to DequeList.
        this.elements = DequeList.withCapacity(capacity);
    }
    
    public static <T extends Comparable<T>> SortedArraySet<T> create() {
        return new SortedArraySet<T>(0);
    }
    
    @Override
    public boolean add(E element) {
        // A found element gives its index, otherwise -(insertion point) - 1; e.g. -3 means insert
        // at 2.
        int index = this.indexOf(element);
        if (index < 0) {
            this.elements.add(-index - 1, element);
            return true;
        }
        // An element that compares equal overwrites the stored one in place, so the sorted order
        // is kept.
        E existingElement = this.elements.set(index, element);
        return existingElement == null || existingElement.equals(element);
    }
    
    public int indexOf(E element) {
        return this.elements.binarySearch(element, this.comparator);
    }
    
    @Override
    public boolean isEmpty() {
        return this.elements.isEmpty();
    }
    
    @Override
    public Iterator<E> iterator() {
        return this.elements.iterator();
    }
    
    @Override
    public int size() {
        return this.elements.size();
    }

    @Override
    public Object[] toArray() {
        return this.elements.toArray();
    }
    
    @Override
    public <T> T[] toArray(T[] a) {
        return this.elements.toArray(a);
    }

}
