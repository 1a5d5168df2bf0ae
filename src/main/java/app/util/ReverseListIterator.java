/*
 * Adapts a list's ListIterator to walk from the end towards the start, passing each element
 * through the subclass's transform. remove goes to the underlying iterator, so it removes the
 * element last returned only if the list supports removal.
 */
package app.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReverseListIterator<T, C> implements Iterator<T> {

    private final ListIterator<C> iterator;
    
    public ReverseListIterator(List<C> list) {
        // Starting at the size makes the first previous() return the last element.
        this.iterator = list.listIterator(list.size());
    }
    
    protected abstract T transform(C next);
    
    @Override
    public final boolean hasNext() {
        return this.iterator.hasPrevious();
    }

    @Override
    public final T next() {
        // transform is applied to each element when next returns it, not ahead of time.
        return this.transform(this.iterator.previous());
    }

    @Override
    public final void remove() {
        this.iterator.remove();
    }

}
