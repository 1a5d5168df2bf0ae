/*
 * Array-backed stack whose top is the last used slot: push writes at size and grows the array,
 * while pop and poll read at size-1 and null that slot. Null elements are refused on push, so a
 * null from peek or poll always means the stack is empty.
 */
package app.util;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Stack implementation based on an array of elements
 *
 * @param <E> Element type
 */
public final class ArrayStack<E> implements Stack<E>
{

    /**
     * Shared zero-length array for new stacks; the first push replaces it, so it is never written.
     */
    private static final Object[] EMPTY = new Object[0];

    private Object[] elements;

    private int size;

    private ArrayStack(Object[] elements, int size)
    {
        this.elements = elements;
        this.size = size;
    }

    /**
     * Creates a new empty array stack
     *
     * @param <T> Element type
     * @return Empty stack
     */
    public static <T> Stack<T> create()
    {
        return new ArrayStack<>(EMPTY, 0);
    }

    @SuppressWarnings("unchecked")
    private E elementAt(int index)
    {
        return (E) elements[index];
    }

    @Override
    public void clear()
    {
        int size = this.size;
        if (size != 0)
        {
            // Nulls each used slot so removed references are not held by the array; the array
            // length is kept for reuse.
            for (int i = 0; i < size; i++)
                this.elements[i] = null;

            this.size = 0;
        }
    }

    @Override
    public boolean isEmpty()
    {
        return this.size == 0;
    }

    @Override
    public E peek()
    {
        int s = this.size;
        return (s == 0) ? null : elementAt(s - 1);
    }

    @Override
    public E poll()
    {
        int s = this.size;
        if (s != 0)
        {
            s--;
            E e = elementAt(s);
            this.elements[s] = null;
            this.size = s;
            return e;
        }
        return null;
    }

    @Override
    public E pop()
    {
        int s = this.size;
        if (s == 0)
            throw new NoSuchElementException("Empty stack");

        s--;
        E e = elementAt(s);
        this.elements[s] = null;
        this.size = s;
        return e;
    }

    @Override
    public void push(final E e)
    {
        if (e == null)
            throw new IllegalArgumentException("No null allowed");

        int s = this.size;
        Object[] arr = this.elements;
        // Capacity starts at 10 on the first push and then doubles, e.g. pushing an eleventh
        // element copies into a 20-slot array.
        if (s == arr.length)
            this.elements = (s == 0) ? new Object[10] : Arrays.copyOf(arr, s * 2);

        this.elements[this.size++] = e;
    }

    @Override
    public String toString()
    {
        int size = this.size;
        if (size == 0)
            return "[]";

        StringBuilder b = new StringBuilder(size * 8 + 8);
        b.append('[');
        for (int i = 0; i < size; i++)
        {
            Object v = elementAt(i);
            if (i > 0)
                b.append(", ");

            // A stack holding itself prints as a marker instead of recursing into its own
            // toString.
            b.append((v == this) ? "(this stack)" : v);
        }
        return b.append(']').toString();
    }
}
