/*
 * Base of the immutable list family, whose static factories pick a representation by size: the
 * shared EmptyList for zero elements, a SingletonList for one, and an array-backed ImmutableList
 * for more. Instance operations such as insert, removeAt, filter and sorted read this list through
 * get and size, build a fresh array for results of two or more, and several return this when the
 * result would hold the same elements. Subclasses supply storage access, search, first, last,
 * iteration, hashing and list equality.
 */
package app.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * <p>
 * Immutable list with all core methods returning immutable lists of element
 * type.
 * </p>
 *
 * @param <E> Element type
 */
public abstract class ImmutableList2<E> extends ImmutableCollection2<E> implements List<E>, RandomAccess, Serializable
{
    /**
     * Supplies the element for a position; generate calls it once for each index from 0 up to
     * size-1.
     */
    public interface IndexFunction<E, T extends Throwable>
    {
        E elementAt(int index);
    }

    /**
     * Returns a new immutable list generated using the given index function and size
     *
     * @param generator Index function
     * @param size      Number of elements
     * @param <T>       Element type
     * @param <X>       Throws type
     * @return New immutable list
     */
    @SuppressWarnings("unchecked")
    public static final <T, X extends Throwable> ImmutableList2<T> generate(IndexFunction<T, X> generator, int size)
    {
        ImmutableList2<T> list;
        // Size 0 returns the empty list without calling the generator, and size 1 calls it once
        // for a SingletonList.
        if (size == 0)
            return empty();

        if (size == 1)
            return of(generator.elementAt(0));

        // Indices are filled in ascending order, e.g. size 3 asks for 0, 1, then 2.
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++)
        {
            array[i] = generator.elementAt(i);
        }
        list = new ImmutableList<>(array);
        return list;
    }

    /**
     * Returns a new immutable list containing the elements from the given one
     *
     * @param list List to copy
     * @param <T>  Element type
     * @return New immutable list
     */
    @SuppressWarnings("unchecked")
    public static final <T> ImmutableList2<T> copyOf(final DequeList<? extends T> list)
    {
        ImmutableList2<T> immutable;
        // A null list counts as empty, giving the shared empty list.
        int size = (list != null) ? list.size() : 0;
        if (size == 0)
            return empty();

        if (size == 1)
            return of(list.getUnchecked(0));

        immutable = new ImmutableList<>(list.toArray());
        return immutable;
    }

    /**
     * Builds a new SingletonList on every call.
     */
    public static final <T> ImmutableList2<T> of(T element)
    {
        return new SingletonList<>(element);
    }

    /**
     * A null or empty collection gives the shared empty list, and an existing ImmutableList2 is
     * returned itself without copying.
     */
    @SuppressWarnings("unchecked")
    public static final <T> ImmutableList2<T> copyOf(final Collection<? extends T> collection)
    {
        ImmutableList2<T> immutable;
        if (collection == null || collection.isEmpty())
            return empty();

        if (collection instanceof ImmutableList2)
            return (ImmutableList2<T>) collection;

        // A single element is read by get(0) when the collection is a List, otherwise through its
        // iterator.
        if (collection.size() == 1)
        {
            return of((collection instanceof List)
                            ? ((List<? extends T>) collection).get(0)
                            : collection.iterator().next()
            );
        }
        immutable = new ImmutableList<>(collection.toArray());
        return immutable;
    }

    /**
     * Same size rules as the collection overload, with a null list treated as empty and an
     * ImmutableList2 returned itself.
     */
    @SuppressWarnings("unchecked")
    public static final <T> ImmutableList2<T> copyOf(final List<? extends T> list)
    {
        ImmutableList2<T> immutable;
        int size = (list != null) ? list.size() : 0;
        if (size == 0)
            return empty();

        if (list instanceof ImmutableList2)
            return (ImmutableList2<T>) list;

        if (size == 1)
            return of(list.get(0));

        immutable = new ImmutableList<>(list.toArray());
        return immutable;
    }

    /**
     * A null varargs array counts as empty; for two or more, the given array itself is handed to
     * ImmutableList.
     */
    @SuppressWarnings("unchecked")
    public static final <T> ImmutableList2<T> of(T... elements)
    {
        ImmutableList2<T> immutable;
        int size = (elements != null) ? elements.length : 0;
        if (size == 0)
            return empty();

        if (size == 1)
            return of(elements[0]);

        immutable = new ImmutableList<>(elements);
        return immutable;
    }

    /**
     * Takes len elements from start; when the range spans the whole array, that array itself goes
     * to ImmutableList. Example: [a,b,c,d] with start 1 and len 2 gives [b,c].
     */
    public static final <T> ImmutableList2<T> copyOfRange(T[] elements, int start, int len)
    {
        if (len == 0)
            return empty();

        if (len == 1)
            return of(elements[start]);

        if (start == 0 && elements.length == len)
            return new ImmutableList<>(elements);

        T[] array = (T[]) new Object[len];
        for (int i = 0; i < len; i++)
            array[i] = elements[start + i];

        return new ImmutableList<>(array);
    }

    public static final <T> ImmutableList2<T> empty()
    {
        return EmptyList.getInstance();
    }

    /**
     * Finds the index of the given object in the given range
     *
     * @param object Object, could be {@code null}
     * @param start  Start of the range
     * @param end    End of the range
     * @return Index of object or {@code -1}
     */
    public abstract int indexOfRange(Object object, int start, int end);

    /**
     * A negative index or empty list returns this; larger lists copy around the gap, e.g. [a,b,c]
     * removeAt(1) gives [a,c].
     */
    public final ImmutableList2<E> removeAt(int index)
    {
        ImmutableList2<E> immutable;

        int currentSize = size();
        if (index < 0 || currentSize == 0)
            return this;

        if (currentSize == 1)
            return empty();

        // 1-index picks the survivor: removeAt(0) keeps get(1), removeAt(1) keeps get(0).
        if (currentSize == 2)
            return of(get(1 - index));

        Object[] array = new Object[currentSize - 1];
        for (int i = 0; i < index; i++)
            array[i] = get(i);

        for (int i = index + 1; i < currentSize; i++)
            array[i - 1] = get(i);

        immutable = new ImmutableList<>(array);
        return immutable;
    }

    /**
     * Index may equal size, which appends; outside 0..size throws IndexOutOfBoundsException. Later
     * elements shift up one, e.g. [a,b] insert(1,x) gives [a,x,b].
     */
    public final ImmutableList2<E> insert(int index, E element)
    {
        ImmutableList2<E> list;

        int currentSize = size();
        if ((index < 0) || (index > currentSize))
            throw new IndexOutOfBoundsException();

        if (currentSize == 0)
            return of(element);

        Object[] array = new Object[currentSize + 1];
        for (int i = 0; i < index; i++)
            array[i] = get(i);

        array[index] = element;
        for (int i = index; i < currentSize; i++)
            array[i + 1] = get(i);

        list = new ImmutableList<>(array);
        return list;
    }

    /**
     * Scans once to count matches and again to collect them, so the predicate runs more than once
     * per element and must give the same answer each time or the counted array size will not fit.
     * A null filter, an empty list or a filter keeping everything returns this.
     */
    @SuppressWarnings("unchecked")
    public final ImmutableList2<E> filter(Predicate<? super E> filter)
    {
        ImmutableList2<E> immutable;
        if (filter == null || this.isEmpty())
            return this;

        int n = 0;
        for (E element : this)
        {
            if (filter.test(element))
                n++;
        }
        if (n == 0)
            return empty();

        if (n == size())
            return this;

        // One match takes a further scan that stops at the first element passing the test.
        if (n == 1)
        {
            E found = null;
            for (E element : this)
            {
                if (filter.test(element))
                {
                    found = element;
                    break;
                }
            }
            return of(found);
        }

        // Multiple elements in result list
        Object[] array = new Object[n];
        int i = 0;
        for (E element : this)
        {
            if (filter.test(element))
                array[i++] = element;
        }
        immutable = new ImmutableList<>(array);
        return immutable;
    }

    /**
     * Shuffles a copy before sorting; since Arrays.sort on objects is stable, elements the
     * comparator ranks equal end up in random relative order, unlike sortedCopy.
     */
    @SuppressWarnings("unchecked")
    public final ImmutableList2<E> sorted(final Comparator<? super E> order)
    {
        ImmutableList<E> sorted;
        if (this.size() < 2)
            return this;

        Object[] array = this.toArray();
        ArrayUtils.shuffle(array);
        // The cast lets the Object array be sorted with the element comparator, which holds
        // because every entry came from this list.
        Arrays.sort(array, (Comparator<Object>) order);
        sorted = new ImmutableList<>(array);
        return sorted;
    }

    /**
     * The same instance matches at once; otherwise sizes, then each position through
     * Comparisons.equalObjects.
     */
    public final boolean contentEquals(ImmutableList2<E> other)
    {
        if (this == other)
            return true;

        int size = size();
        if (size != other.size())
            return false;

        int i = 0;
        while (i < size)
        {
            if (!Comparisons.equalObjects(this.get(i), other.get(i)))
                return false;

            i++;
        }
        return true;
    }

    /**
     * Finds the position of the given object
     *
     * @param object Object, could be {@code null}
     * @return Position of the element found or {@code -1}
     */
    public abstract int positionOf(Object object);

    /**
     * Index must lie in 0..size-1, else IndexOutOfBoundsException; e.g. [a,b,c] replaceAt(2,x)
     * gives [a,b,x].
     */
    public final ImmutableList2<E> replaceAt(int index, E element)
    {
        ImmutableList2<E> list;

        int currentSize = size();
        if (index < 0 || index >= currentSize)
            throw new IndexOutOfBoundsException();

        if (currentSize == 1)
            return of(element);

        Object[] array = new Object[currentSize];
        for (int i = 0; i < index; i++)
            array[i] = get(i);

        array[index] = element;
        for (int i = index + 1; i < currentSize; i++)
            array[i] = get(i);

        list = new ImmutableList<>(array);
        return list;
    }

    /**
     * An empty other returns this, and an empty this returns copyOf(other), which may be other
     * itself. Otherwise this list's elements come first, then other in its iteration order, in an
     * array sized from both sizes.
     */
    public final ImmutableList2<E> appendAll(Collection<? extends E> other)
    {
        int size = other.size();
        if (size == 0)
            return this;

        int currentSize = size();
        if (currentSize == 0)
            return copyOf(other);

        int newSize = size() + other.size();
        Object[] array = new Object[newSize];
        int i = 0;
        while (i < currentSize)
        {
            array[i] = this.get(i);
            i++;
        }
        for (E element : other)
        {
            array[i++] = element;
        }
        return new ImmutableList<>(array);
    }

    /**
     * Sorts a copy without shuffling, so ties keep their current order; lists under two elements
     * return this.
     */
    @SuppressWarnings("unchecked")
    public final ImmutableList2<E> sortedCopy(final Comparator<? super E> order)
    {
        ImmutableList2<E> sorted;
        if (this.size() < 2)
            return this;

        Object[] array = this.toArray();
        Arrays.sort(array, (Comparator<Object>) order);
        sorted = new ImmutableList<>(array);
        return sorted;
    }

    /**
     * Fills a fresh DequeList, sized to this list, in index order, giving a separate copy that can
     * take adds.
     */
    public DequeList<E> toBuilder()
    {
        DequeList<E> builder;
        int currentSize = this.size();
        builder = DequeList.withCapacity(currentSize);
        for (int i = 0; i < currentSize; i++)
            builder.add(get(i));

        return builder;
    }

    /**
     * True when this list read backwards matches other position by position, e.g. [a,b,c] against
     * [c,b,a]; sizes must match.
     */
    public final boolean equalsReversed(ImmutableList2<E> other)
    {
        int size = size();
        if (size != other.size())
            return false;

        int last = size - 1;
        int i = 0;
        while (i < size)
        {
            if (!Comparisons.equalObjects(get(last - i), other.get(i)))
                return false;

            i++;
        }
        return true;
    }

    protected abstract boolean equalsList(List<?> other);

    public final ImmutableList2<E> plus(E element)
    {
        return append(element);
    }

    /**
     * An empty prefix always matches and a longer one never does; otherwise the first other.size()
     * positions are compared.
     */
    public final boolean startsWith(ImmutableList2<E> other)
    {
        int length = other.size();
        if (length == 0)
            return true;

        if (length > size())
            return false;

        for (int i = 0; i < length; i++)
        {
            if (!Comparisons.equalObjects(this.get(i), other.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Puts element at index 0 and shifts the rest up one, e.g. [a,b] prepend x gives [x,a,b].
     */
    public final ImmutableList2<E> prepend(E element)
    {
        ImmutableList2<E> list;

        int currentSize = size();
        if (currentSize == 0)
            return of(element);

        Object[] array = new Object[currentSize + 1];
        array[0] = element;
        for (int i = 0; i < currentSize; i++)
            array[i + 1] = get(i);

        list = new ImmutableList<>(array);
        return list;
    }

    /**
     * Returns the first element from the list or throw a {@code NoSuchElementException} if the list is empty
     *
     * @return First element
     */
    public abstract E first();

    /**
     * Returns the last element from the list or throw a {@code NoSuchElementException} if the list is empty
     *
     * @return Last element
     */
    public abstract E last();

    public final ImmutableList2<E> append(E element)
    {
        ImmutableList2<E> list;

        int currentSize = size();
        if (currentSize == 0)
            return of(element);

        Object[] array = new Object[currentSize + 1];
        for (int i = 0; i < currentSize; i++)
            array[i] = get(i);

        array[currentSize] = element;
        list = new ImmutableList<>(array);
        return list;
    }

    /**
     * Reorders a copy through ArrayUtils.shuffle; lists under two elements come back as this.
     */
    @SuppressWarnings("unchecked")
    public final ImmutableList2<E> shuffled()
    {
        ImmutableList<E> shuffled;
        if (this.size() < 2)
            return this;

        Object[] array = this.toArray();
        ArrayUtils.shuffle(array);
        shuffled = new ImmutableList<>(array);

        return shuffled;
    }

    /**
     * Removes every occurrence, matching null by identity and others by element.equals, in three
     * steps: count matches, pick the lone survivor when one remains, else copy the survivors.
     * Example: [a,b,a] without a counts 2, leaves newSize 1 and returns of(b).
     */
    public final ImmutableList2<E> without(E element)
    {
        int currentSize = size();
        if (currentSize == 0)
            return this;

        int n = 0;
        if (element == null)
        {
            for (int i = 0; i < currentSize; i++)
            {
                if (get(i) == null)
                    n++;
            }
        }
        else
        {
            for (int i = 0; i < currentSize; i++)
            {
                if (element.equals(get(i)))
                    n++;
            }
        }
        if (n == 0)
            return this;

        int newSize = currentSize - n;
        if (newSize == 0)
            return empty();

        else if (newSize == 1)
        {
            if (element == null)
            {
                for (int i = 0; i < currentSize; i++)
                {
                    E e = get(i);
                    if (e != null)
                        return of(e);
                }
            }
            else
            {
                for (int i = 0; i < currentSize; i++)
                {
                    E e = get(i);
                    if (!element.equals(e))
                        return of(e);
                }
            }
        }

        Object[] array = new Object[newSize];
        n = 0;
        if (element == null)
        {
            for (int i = 0; i < currentSize; i++)
            {
                E e = this.get(i);
                if (e != null)
                    array[n++] = e;
            }
        }
        else
        {
            for (int i = 0; i < currentSize; i++)
            {
                E e = this.get(i);
                if (!element.equals(e))
                    array[n++] = e;
            }
        }
        return new ImmutableList<>(array);
    }

    public abstract Iterator<E> newIterator();

    /**
     * On an empty list removeAt returns this, so the tail of an empty list is the list itself.
     */
    public final ImmutableList2<E> tail()
    {
        // Drops the first element through removeAt.
        return removeAt(0);
    }

    @Override
    public abstract int hashCode();

    /**
     * Any List, of any class, goes to the subclass's equalsList; anything else is never equal.
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other == this)
            return true;

        if (other instanceof List<?>)
            return equalsList((List<?>) other);

        return false;
    }

    /**
     * The full range returns this; otherwise end-start decides empty, singleton or a copied array,
     * e.g. subList(1,3) of [a,b,c,d] gives [b,c].
     */
    @SuppressWarnings("unchecked")
    @Override
    public final ImmutableList2<E> subList(int start, int end)
    {
        int length = end - start;
        if ((start == 0) && (end == size()))
            return this;

        if (length == 0)
            return empty();

        if (length == 1)
            return of(get(start));

        Object[] array = new Object[length];
        for (int i = 0; i < length; i++)
            array[i] = get(start + i);

        ImmutableList2<E> list = new ImmutableList<>(array);
        return list;
    }
}
