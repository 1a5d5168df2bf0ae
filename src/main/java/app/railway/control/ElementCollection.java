/*
 * Contract for a mutable collection of speed sources, looked up by name or element reference,
 * whose subset and full views come back as immutable lists.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.ImmutableSet;
import java.util.Collection;

public interface ElementCollection<T extends SpeedSource> extends Iterable<T> {

    public abstract T getByName(String name);

    public abstract ImmutableList2<T> getSubset(Collection<T> items);

    public abstract ImmutableSet<T> getByReference(ElementId id);

    public abstract boolean add(T item);

    public abstract boolean remove(T item);

    public abstract void clear();

    public abstract boolean contains(String name);

    public abstract int size();

    public abstract ImmutableList2<T> getAll();
}
