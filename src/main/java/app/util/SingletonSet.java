/*
 * Immutable set of one element, possibly null, compared through Comparisons.equalObjects. plus,
 * minus, difference and union return this, or the shared empty set, when the result is unchanged
 * or empty. They build an ArraySet only when a second element joins.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

final class SingletonSet<E> extends ImmutableSet<E> {
    private final E element;

    SingletonSet(E e) {
        this.element = e;
    }

    @Override
    public ImmutableSet<E> difference(Set<? extends E> set) {
        return set.contains(this.element) ? empty() : this;
    }

    @Override
    public ImmutableSet<E> plus(E e) {
        if (contains(e)) {
            return this;
        }
        return new ArraySet(new Object[]{this.element, e});
    }

    @Override
    public ImmutableSet<E> union(Set<? extends E> set) {
        // If the other set already holds the element, that set is the whole union, and
        // copyOfCollection returns it unchanged when it is already an ImmutableSet.
        if (set.contains(this.element)) {
            return copyOfCollection((Collection) set);
        }
        int size = set.size();
        // Otherwise the element goes first and the set's members follow in its iteration order;
        // the set is distinct and lacks the element, so no deduplication is needed.
        Object[] objArr = new Object[(size + 1)];
        objArr[0] = this.element;
        int i = 1;
        Iterator it = set.iterator();
        while (it.hasNext()) {
            objArr[i] = it.next();
            i++;
        }
        return new ArraySet(objArr);
    }

    @Override
    public ImmutableSet<E> minus(E e) {
        return contains(e) ? empty() : this;
    }

    @Override
    public boolean contains(Object obj) {
        return Comparisons.equalObjects(this.element, obj);
    }

    @Override
    public E get(int i) {
        if (i == 0) {
            return this.element;
        }
        throw new NoSuchElementException("Single collection");
    }

    @Override
    public E getFirst() {
        return this.element;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        return new SingletonSetIterator(this);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public Object[] toArray() {
        return new Object[]{this.element};
    }
}
