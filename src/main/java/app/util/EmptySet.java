/*
 * Single shared empty immutable set whose operations fall back to other ImmutableSet forms: adding
 * yields a one-element set, union copies the other set, and removal or difference return this.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

final class EmptySet<E> extends ImmutableSet<E>
{

    static final EmptySet INSTANCE = new EmptySet<>();

    /**
     * One iterator serves every call; EmptySetIterator keeps no position, so sharing it across
     * callers works.
     */
    private final Iterator<E> emptyIterator;

    private EmptySet()
    {
        this.emptyIterator = new EmptySetIterator(this);
    }

    @SuppressWarnings("unchecked")
    public static <T> EmptySet<T> getInstance()
    {
        return INSTANCE;
    }

    @Override
    public ImmutableSet<E> difference(Set<? extends E> other)
    {
        return this;
    }

    @Override
    public ImmutableSet<E> plus(E e)
    {
        return ImmutableSet.of(e);
    }

    @Override
    public ImmutableSet<E> union(Set<? extends E> other)
    {
        return copyOfCollection(other);
    }

    @Override
    public ImmutableSet<E> minus(E e)
    {
        return this;
    }

    @Override
    public boolean contains(Object object)
    {
        return false;
    }

    /**
     * Any index fails with NoSuchElementException.
     */
    @Override
    public E get(final int index)
    {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public E getFirst()
    {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public Iterator<E> iterator()
    {
        return this.emptyIterator;
    }

    @Override
    public int size()
    {
        return 0;
    }

    @Override
    public Object[] toArray()
    {
        return new Object[0];
    }
}
