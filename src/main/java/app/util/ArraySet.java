/*
 * Immutable set over a plain array whose operations return a new ArraySet, a shared empty or
 * single-element set from ImmutableSet, or this instance when nothing changes. Membership is a
 * linear scan through ArrayUtils.indexOf, and element order follows the array.
 */
package app.util;

import java.util.Iterator;
import java.util.Set;

final class ArraySet<E> extends ImmutableSet<E>
{

    private final Object[] elements;

    ArraySet(Object[] elements)
    {
        this.elements = elements;
    }

    /**
     * A first pass counts survivors and finds the first one, so empty and single-element results
     * skip building an array; e.g. {a,b,c} minus {b} counts 2, first=0, then copies a and c.
     */
    @Override
    public ImmutableSet<E> difference(Set<? extends E> other)
    {
        if (other.isEmpty())
            return this;

        int size = size();
        int count = size;
        int first = -1;
        for (int i = 0; i < size; i++)
        {
            if (other.contains(this.elements[i]))
                count--;
            else if (first < 0)
                first = i;
        }
        if (count == 0)
            return empty();

        if (count == 1)
            return of(get(first));

        // At least two elements
        Object[] array = new Object[count];
        array[0] = this.elements[first];
        int p = 1;
        for (int i = first + 1; i < size; i++)
        {
            Object x = this.elements[i];
            if (!other.contains(x))
                array[p++] = x;
        }
        return new ArraySet<>(array);
    }

    /**
     * An element already present returns this; a new one goes last, e.g. {a,b} plus c gives
     * {a,b,c}.
     */
    @Override
    public ImmutableSet<E> plus(E e)
    {
        int n = size();
        if (ArrayUtils.indexOf(this.elements, 0, n, e) >= 0)
            return this;

        Object[] array = new Object[n + 1];
        for (int i = 0; i < n; i++)
            array[i] = get(i);

        array[n] = e;
        return new ArraySet<>(array);
    }

    /**
     * n ends as the union size: both sizes less one for each shared member, so it equals size only
     * when all of other is already here. E.g. {a,b} union {b,c} gives n=4-1=3 and array [a,b,c],
     * with this set's unshared members first and then all of other.
     */
    @Override
    public ImmutableSet<E> union(Set<? extends E> other)
    {
        if (other.isEmpty())
            return this;

        int size = size();
        int n = size + other.size();
        int first = -1;
        for (int i = 0; i < size; i++)
        {
            if (other.contains(this.elements[i]))
                n--;
            else if (first < 0)
                first = i;
        }
        if (n == size)
            return this;

        Object[] array = new Object[n];
        int p = 0;
        // first stays -1 when every member is also in other, so the array is filled from other
        // alone.
        if (first >= 0)
        {
            array[0] = this.elements[first];
            p = 1;
            for (int i = first + 1; i < size; i++)
            {
                Object x = this.elements[i];
                if (!other.contains(x))
                    array[p++] = x;
            }
        }
        for (E x : other)
            array[p++] = x;

        return new ArraySet<>(array);
    }

    /**
     * An absent element returns this; otherwise later elements shift down one slot, e.g. {a,b,c}
     * minus b gives {a,c}.
     */
    @Override
    public final ImmutableSet<E> minus(E e)
    {
        int n = size();
        if (n == 0)
            return empty();

        int i = ArrayUtils.indexOf(this.elements, 0, n, e);
        if (i < 0)
            return this;

        if (n == 1)
            return empty();

        Object[] array = new Object[n - 1];
        int k = 0;
        while (k < i)
            array[k] = get(k++);

        k = i + 1;
        while (k < n)
        {
            array[k - 1] = get(k);
            k++;
        }
        return new ArraySet<>(array);
    }

    @Override
    public boolean contains(Object object)
    {
        return indexOf(object) >= 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index)
    {
        return (E) this.elements[index];
    }

    @Override
    public E getFirst()
    {
        return get(0);
    }

    public int indexOf(Object object)
    {
        return ArrayUtils.indexOf(this.elements, 0, this.elements.length, object);
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public Iterator<E> iterator()
    {
        return new ArraySetIterator(this);
    }

    @Override
    public int size()
    {
        return this.elements.length;
    }

    /**
     * Writes to the returned clone do not reach the backing array.
     */
    @Override
    public Object[] toArray()
    {
        return this.elements.clone();
    }
}
