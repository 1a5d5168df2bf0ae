/*
 * Iterator that applies transform lazily to each element of an Iterable's iterator, which is taken
 * once at construction. hasNext and remove pass straight to that source, so remove changes the
 * underlying collection if it supports removal.
 */
package app.util;

import java.util.Iterator;

public abstract class TransformingIterator<T, C> implements Iterator<T> {
    private final Iterator<C> source;

    public TransformingIterator(Iterable<C> iterable) {
        this.source = iterable.iterator();
    }

    protected abstract T transform(C c);

    @Override
    public final boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public final T next() {
        return transform(this.source.next());
    }

    @Override
    public final void remove() {
        this.source.remove();
    }
}
