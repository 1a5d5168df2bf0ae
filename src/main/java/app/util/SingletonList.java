/*
 * Immutable list of exactly one element, which may be null. Value queries such as contains,
 * indexOf, lastIndexOf and equalsList compare through Comparisons.equalObjects, while positionOf
 * compares by identity. Iteration goes through SingleElementIterator and
 * SingleElementListIterator, which read first() and send mutation attempts to rejectMutation.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final class SingletonList<E> extends ImmutableList2<E> {
    private final E element;

    SingletonList(E e) {
        this.element = e;
    }

    @Override
    public int indexOfRange(Object obj, int from, int to) {
        // Only a range that starts at 0 and is non-empty can hold the element, e.g. (x, 0, 1)
        // gives 0 when x matches but (x, 1, 1) gives -1.
        if (from != 0 || to <= 0 || !contains(obj)) {
            return -1;
        }
        return 0;
    }

    // Compares by identity, not by equals.
    @Override
    public int positionOf(Object obj) {
        return this.element == obj ? 0 : -1;
    }

    @Override
    protected boolean equalsList(List<?> list) {
        return list.size() == 1 && Comparisons.equalObjects(this.element, list.get(0));
    }

    @Override
    public boolean contains(Object obj) {
        return Comparisons.equalObjects(this.element, obj);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // Each member of the collection must equal the element, or be null when the element is
        // null; an empty collection gives true.
        if (this.element != null) {
            for (Object obj : collection) {
                if (!this.element.equals(obj)) {
                    return false;
                }
            }
        } else {
            for (Object obj : collection) {
                if (obj != null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final E first() {
        return this.element;
    }

    @Override
    public final E last() {
        return this.element;
    }

    @Override
    public Iterator<E> newIterator() {
        return iterator();
    }

    @Override
    public E get(int i) {
        if (i == 0) {
            return this.element;
        }
        throw new IndexOutOfBoundsException("Only index 0 allowed");
    }

    @Override
    public int hashCode() {
        // Matches the List hash formula 31 * 1 + hash of the element, with 0 for null, so a
        // one-element list of the same value hashes alike.
        int hash = 31;
        if (this.element != null) {
            hash = this.element.hashCode() + 31;
        }
        return hash;
    }

    @Override
    public int indexOf(Object obj) {
        return contains(obj) ? 0 : -1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        return new SingleElementIterator(this);
    }

    @Override
    public int lastIndexOf(Object obj) {
        return contains(obj) ? 0 : -1;
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int i) {
        // Valid cursor positions are 0 and 1, before and after the element.
        if (i < 0 || i > 1) {
            throw new IndexOutOfBoundsException("Index: " + i);
        }
        return new SingleElementListIterator(this, i);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public Object[] toArray() {
        return new Object[]{this.element};
    }

    @Override
    public <T> T[] toArray(T[] array) {
        // An array of length exactly 1 is filled in place; any other length is replaced by a new
        // one-slot array of the same component type.
        if (array.length != 1) {
            array = (T[]) Array.newInstance(array.getClass().getComponentType(), 1);
        }
        array[0] = (T) this.element;
        return array;
    }

    @Override
    public String toString() {
        return "[" + this.element + "]";
    }
}
