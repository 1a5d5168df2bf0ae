/*
 * Abstract base for immutable lists whose contents are copied or wrapped at construction.
 * Subclasses of the same concrete class compare by content, and lookup, size and iteration all
 * delegate to the wrapped list.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

/**
 * Immutable list of items, compared by content.
 *
 * @param <T> The item type.
 */
public abstract class ImmutableList<T> implements Iterable<T> {
    protected final ImmutableList2<T> items;

    protected ImmutableList(final Collection<T> items) {
        // The collection is copied, so later changes to the caller's collection do not reach this
        // list.
        this.items = ImmutableList2.copyOf(items);
    }

    protected ImmutableList(final T[] items) {
        this.items = ImmutableList2.of(items);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object o) {
        // Lists of two different subclasses are never equal, even when their contents match.
        return (this == o)
                || (o != null && getClass() == o.getClass())
                && (items.contentEquals(((ImmutableList<T>) o).items));
    }

    public T get(final int i) {
        return items.get(i);
    }

    @Override
    public int hashCode() {
        // Delegates to the wrapped list, so lists equal by content are expected to hash alike.
        return items.hashCode();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return items.toString();
    }

}
