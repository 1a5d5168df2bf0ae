/*
 * Base for read-only sets that adds positional access and operations returning new sets instead of
 * changing this one. The static factories choose the representation by size: the shared empty set
 * for none, SingletonSet for one element and ArraySet for more. Arrays pass through
 * ArrayUtils.deduplicate unless the source is already a Set. Every mutator inherited from the
 * collection interfaces throws UnsupportedOperationException through throwUnsupported.
 */
package app.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class ImmutableSet<E> extends AbstractSet<E> implements ImmutableCollection<E>, Serializable {
    public abstract ImmutableSet<E> difference(Set<? extends E> set);

    public abstract E get(int i);

    public abstract E getFirst();

    public abstract ImmutableSet<E> minus(E e);

    public abstract ImmutableSet<E> plus(E e);

    public abstract ImmutableSet<E> union(Set<? extends E> set);

    public static final <T> ImmutableSet<T> empty() {
        return EmptySet.getInstance();
    }

    public static final <T> ImmutableSet<T> copyOfCollection(Collection<? extends T> collection) {
        Object[] toArray;
        // Null and empty input both give the shared empty set; an ImmutableSet is returned as it
        // is, without copying.
        if (collection == null || collection.isEmpty()) {
            return empty();
        }
        if (collection instanceof ImmutableSet) {
            return (ImmutableSet) collection;
        }
        if (collection.size() == 1) {
            // A List gives up its single element via get(0), any other collection via its
            // iterator.
            return of(collection instanceof List ? ((List<? extends T>) collection).get(0) : collection.iterator().next());
        } else {
            toArray = collection.toArray();
            // A Set already holds distinct elements, so its array is wrapped without
            // deduplication.
            if (collection instanceof Set) {
                return new ArraySet(toArray);
            }
            Object[] deduplicate = ArrayUtils.deduplicate(toArray);
            // If deduplication leaves one entry, e.g. for the list [a, a], the result is a
            // SingletonSet rather than a one-element ArraySet.
            if (deduplicate.length == 1) {
                return of((T) deduplicate[0]);
            }
            return new ArraySet(deduplicate);
        }
    }

    public static final <T> ImmutableSet<T> copyOfList(DequeList<T> dequeList) {
        if (dequeList == null || dequeList.isEmpty()) {
            return empty();
        }
        if (dequeList.size() == 1) {
            return of(dequeList.getUnchecked(0));
        }
        Object[] deduplicate = ArrayUtils.deduplicate(dequeList.toArray());
        if (deduplicate.length == 1) {
            // The list's first element stands for the single entry left after deduplication.
            return of(dequeList.getUnchecked(0));
        }
        return new ArraySet(deduplicate);
    }

    public static final <T> ImmutableSet<T> copyOfArray(T... array) {
        if (array.length == 0) {
            return empty();
        }
        if (array.length == 1) {
            return of(array[0]);
        }
        Object[] deduplicate = ArrayUtils.deduplicate(array);
        if (deduplicate.length == 1) {
            return of(array[0]);
        }
        return new ArraySet(deduplicate);
    }

    // Wraps the array as is, without removing duplicates.
    public static final <T> ImmutableSet<T> unsafeOf(T... array) {
        if (array.length == 0) {
            return empty();
        }
        if (array.length == 1) {
            return of(array[0]);
        }
        return new ArraySet(array);
    }

    public static final <T> ImmutableSet<T> of(T t) {
        return new SingletonSet(t);
    }

    @Override
    public final boolean add(E e) {
        throwUnsupported();
        // Never reached because throwUnsupported always throws; the return only satisfies the
        // signature.
        return false;
    }

    @Override
    public final boolean addAll(Collection<? extends E> collection) {
        throwUnsupported();
        return false;
    }

    protected final void throwUnsupported() {
        throw new UnsupportedOperationException("Immutable list");
    }

    @Override
    public final void clear() {
        throwUnsupported();
    }

    /**
     * Unlike the other mutators this one is not final, so subclasses can override it.
     */
    @Override
    public boolean remove(Object obj) {
        throwUnsupported();
        return false;
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        throwUnsupported();
        return false;
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        throwUnsupported();
        return false;
    }
}
