/*
 * Base for a route made of a primary blockable item and a list of extra items. When extras exist
 * they stand for the whole group in count and addAllTo; otherwise the primary alone counts, or
 * nothing counts when the primary is null. Equality needs the same runtime class, an equal primary
 * and equal extras contents, and the hash uses only the primary, which equal groups share.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.ImmutableList2;
import java.util.Collection;

public abstract class RouteGroup<T extends Blockable> implements ItemSource<T> {

    protected final T primary;
    protected final ImmutableList2<T> extras;

    protected RouteGroup(T item, ImmutableList2<T> items) {
        primary = item;
        extras = items;
    }

    public final int count() {
        // E.g. no extras with a primary give 1, and three extras give 3 whatever the primary is.
        return extras.isEmpty() ? primary != null ? 1 : 0 : extras.size();
    }

    public final boolean contains(T block) {
        return extras.contains(block);
    }

    public final boolean isEquivalentTo(RouteGroup<T> route) {
        return Comparisons.equalObjects(primary, route.primary) && extras.contentEquals(route.extras);
    }

    public final ImmutableList2<T> getExtras() {
        return extras;
    }

    public final void addAllTo(Collection<? super T> collection) {
        if (extras.isEmpty()) {
            if (primary != null) {
                collection.add(primary);
            }
        } else {
            collection.addAll(extras);
        }
    }

    public final T getPrimary() {
        return primary;
    }

    @SuppressWarnings("unchecked")
    public final boolean equals(Object obj) {
        return this == obj ? true : obj == null || getClass() != obj.getClass() ? false : isEquivalentTo((RouteGroup<T>) obj);
    }

    public final int hashCode() {
        return primary != null ? primary.hashCode() : 0;
    }

    @Override
    public String toString() {
        NamedItem first = (NamedItem) primary;
        return "Route=" + (first != null ? first.getName() : "-") + ", " + extras;
    }

}
