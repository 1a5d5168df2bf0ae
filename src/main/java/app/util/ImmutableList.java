/*
 * Read-only List whose only state is one array. Lookups and equality compare elements with
 * Comparisons.equalObjects, except positionOf, which compares by identity. iterator and
 * listIterator walk forward through ListForwardIterator and ListCursor, while newIterator walks
 * backward. toArray always hands out copies, so callers never reach the backing array.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Immutable list of two or more elements held in an array. The factories of ImmutableList2 hand
 * out the shared empty list and singletons for smaller sizes; the array is taken over, not copied.
 *
 * @param <E> Element type
 */
@SuppressWarnings("unchecked")
public class ImmutableList<E> extends ImmutableList2<E>
{
    /**
     * Never reassigned; size() is its length and every read goes straight to it.
     */
    private final Object[] array;

    /**
     * No length check is made here, so any array is accepted, including an empty one, which first
     * and last then refuse.
     */
    public ImmutableList(Object[] array)
    {
        this.array = array;
    }

    /**
     * Searches the half-open range from start to end-1 and returns the first equal index. For
     * elements a, b, c, indexOfRange(b, 2, 3) checks only index 2 and gives -1. The bounds are not
     * checked, so an end past the length throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int indexOfRange(Object object, int start, int end)
    {
        for (int i = start; i < end; i++)
        {
            if (Comparisons.equalObjects(array[i], object))
                return i;
        }
        return -1;
    }

    // Compares by identity, as SingletonList does.
    @Override
    public int positionOf(Object object)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == object)
                return i;
        }
        return -1;
    }

    /**
     * Sizes are compared first, so the walk below can index the array with i++ without running
     * past its end. Elements are then paired in the other list's iteration order.
     */
    @Override
    protected boolean equalsList(List<?> other)
    {
        int size = array.length;
        if (other.size() != size)
            return false;

        int i = 0;
        for (Object element : other)
        {
            if (!Comparisons.equalObjects(array[i++], element))
                return false;
        }
        return true;
    }

    /**
     * Throws on an empty array rather than returning null, so a null result always means a stored
     * null element; last does the same.
     */
    @Override
    public E first()
    {
        if (array.length == 0)
            throw new NoSuchElementException("Empty collection");

        return (E) array[0];
    }

    @Override
    public E last()
    {
        if (array.length == 0)
            throw new NoSuchElementException("Empty collection");

        return (E) array[array.length - 1];
    }

    /**
     * Walks the list from its last element to its first.
     */
    @Override
    public Iterator<E> newIterator()
    {
        return new ListReverseIterator(this);
    }

    @Override
    public E get(int index)
    {
        // The index is not checked here; an out-of-range index surfaces as
        // ArrayIndexOutOfBoundsException from the array access.
        return (E) array[index];
    }

    @Override
    public int hashCode()
    {
        // The List contract's hash, the same as SingletonList and EmptyList give.
        return Arrays.hashCode(array);
    }

    @Override
    public int size()
    {
        return array.length;
    }

    @Override
    public boolean isEmpty()
    {
        return array.length == 0;
    }

    @Override
    public boolean contains(Object object)
    {
        // Goes through indexOf, so it uses equalObjects, not the identity test of positionOf.
        return indexOf(object) >= 0;
    }

    @Override
    public boolean containsAll(Collection<?> collection)
    {
        // An empty collection gives true; otherwise each element costs a full linear scan.
        for (Object object : collection)
        {
            if (!contains(object))
                return false;
        }
        return true;
    }

    @Override
    public int indexOf(Object object)
    {
        return indexOfRange(object, 0, array.length);
    }

    @Override
    public int lastIndexOf(Object object)
    {
        // Scans from the end so that the highest matching index is returned, or -1 when none
        // matches.
        for (int i = array.length - 1; i >= 0; i--)
        {
            if (Comparisons.equalObjects(array[i], object))
                return i;
        }
        return -1;
    }

    @Override
    public Iterator<E> iterator()
    {
        return new ListForwardIterator(this);
    }

    @Override
    public ListIterator<E> listIterator()
    {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int index)
    {
        // The index may equal the size, placing the cursor after the last element as the
        // ListIterator contract allows; anything outside 0 to size throws.
        if (index < 0 || index > array.length)
            throw new IndexOutOfBoundsException("Index: " + index);

        return new ListCursor(this, index);
    }

    @Override
    public Object[] toArray()
    {
        // A copy, so changes to the returned array never reach the list.
        return array.clone();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        int size = array.length;
        // A too-small argument is replaced by a new array of the same component type. With a
        // larger one, the slot right after the last element is set to null. For example, size 2
        // copied into a length-4 array fills indexes 0 and 1, sets 2 to null and leaves 3
        // unchanged.
        if (a.length < size)
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);

        System.arraycopy(array, 0, a, 0, size);
        if (a.length > size)
            a[size] = null;

        return a;
    }

    @Override
    public String toString()
    {
        return Arrays.toString(array);
    }
}
