/*
 * Immutable, iterable collection of CarRoute objects that also serves as a PortSource of Target
 * tracks. The factories turn empty input into the shared EMPTY instance and otherwise wrap the
 * routes in an ImmutableList2. withoutItem derives a new collection rather than changing this one.
 * Equality and hashing come from the wrapped list.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CarRoute2 implements Iterable<CarRoute>, PortSource<Target> {
    /**
     * Shared empty instance. Both factories return it for empty input, and it is the only instance
     * built by empty().
     */
    public static CarRoute2 EMPTY = empty();

    // ===========================================================

    private final ImmutableList2<CarRoute> items;

    private CarRoute2(ImmutableList2<CarRoute> list) {
        items = list;
    }

    // ==========================================================

    public static CarRoute2 of(List<CarRoute> list) {
        if (list.isEmpty())
            return EMPTY;

        ImmutableList2<CarRoute> t = ImmutableList2.copyOf(list);
        return new CarRoute2(t);
    }

    public static CarRoute2 of(CarRoute[] list, int limit) {
        if (limit == 0)
            return EMPTY;

        ImmutableList2<CarRoute> t = ImmutableList2.copyOfRange(list, 0, limit);
        return new CarRoute2(t);
    }

    private static CarRoute2 empty() {
        return new CarRoute2(ImmutableList2.empty());
    }

    // ==========================================================

    @Override
    public int size2() {
        // Gives the same count as size().
        return items.size();
    }

    public boolean containsItem(Target item) {
        for (CarRoute route : items)
            if (route.contains(item))
                return true;

        return false;
    }

    /**
     * Returns this itself when no route contains the item. Otherwise each route is replaced by
     * route.without(item), and any route for which that returns null is dropped, so if every route
     * drops out the result is EMPTY via of(List).
     */
    public CarRoute2 withoutItem(Target item) {
        if (!containsItem(item))
            return this;

        List<CarRoute> pr = ListFactory.newList(size());
        for (CarRoute route : items) {
            CarRoute r = route.without(item);
            if (r != null)
                pr.add(r);
        }

        return of(pr);
    }

    public ImmutableList2<CarRoute> getItems() {
        return items;
    }

    @Override
    public void collectPorts(Collection<? super Target> list) {
        // Calls list.add once for the track of every entry position of every route, in route
        // order.
        for (CarRoute route : getItems()) {
            for (TrackPosition2 pt : route.getEntries())
                list.add(pt.getTrack());
        }
    }

    // ===========================================================

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        Class<?> c = obj.getClass();
        if (CarRoute2.class != c)
            return false;

        CarRoute2 v = (CarRoute2) obj;
        return items.contentEquals(v.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    public boolean isEmpty() {
        return items.isEmpty();

    }

    @Override
    public Iterator<CarRoute> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return "Car route items: " + items;
    }
}
