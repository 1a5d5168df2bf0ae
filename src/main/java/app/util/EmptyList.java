/*
 * Single shared empty immutable list: every query answers as for zero elements, lookups return -1
 * or false, and element access throws NoSuchElementException without touching any storage.
 */
package app.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

final class EmptyList<E> extends ImmutableList2<E>
{

    /**
     * The one instance; its raw type lets getInstance hand it out for any element type through an
     * unchecked cast.
     */
    static final EmptyList INSTANCE = new EmptyList<>();

    @SuppressWarnings("unchecked")
    public static <T> EmptyList<T> getInstance()
    {
        return INSTANCE;
    }

    @Override
    public int indexOfRange(Object object, int fromIndex, int toIndex)
    {
        return -1;
    }

    @Override
    public int positionOf(Object object)
    {
        return -1;
    }

    /**
     * Equal to any list that is empty, whatever its class.
     */
    @Override
    protected boolean equalsList(List<?> other)
    {
        return other.isEmpty();
    }

    @Override
    public boolean contains(Object obj)
    {
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return false;
    }

    @Override
    public E first()
    {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public E last()
    {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public Iterator<E> newIterator()
    {
        return Collections.emptyListIterator();
    }

    /**
     * Any index fails, reported as NoSuchElementException rather than IndexOutOfBoundsException.
     */
    @Override
    public E get(final int index)
    {
        throw new NoSuchElementException("Empty collection");
    }

    /**
     * 1 is the hash the List contract gives an empty list, keeping it consistent with equalsList.
     */
    @Override
    public int hashCode()
    {
        return 1;
    }

    @Override
    public int indexOf(Object obj)
    {
        return -1;
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public Iterator<E> iterator()
    {
        return Collections.emptyListIterator();
    }

    @Override
    public int lastIndexOf(final Object o)
    {
        return -1;
    }

    @Override
    public ListIterator<E> listIterator()
    {
        return Collections.emptyListIterator();
    }

    /**
     * Only position 0, the end of an empty list, is a valid start.
     */
    @Override
    public ListIterator<E> listIterator(final int index)
    {
        if (index != 0)
            throw new IndexOutOfBoundsException("Index: " + index);

        return Collections.emptyListIterator();
    }

    @Override
    public int size()
    {
        return 0;
    }

    @Override
    public Object[] toArray()
    {
        // Returns the same ListFactory array on every call.
        return ListFactory.EMPTY_ARRAY;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] a)
    {
        return (T[]) ListFactory.EMPTY_ARRAY;
    }

    @Override
    public String toString()
    {
        return "[]";
    }
}
