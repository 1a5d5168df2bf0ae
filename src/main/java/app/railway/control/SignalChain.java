/*
 * Immutable group of Vehicle items with an optional primary, built on RouteGroup. add and remove
 * return a new chain, this chain, or the shared EMPTY chain when neither a primary nor any extras
 * remain.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.List;

public final class SignalChain extends RouteGroup<Vehicle> {
    private static final ImmutableList2<Vehicle> EMPTY_LIST = ImmutableList2.empty();
    public static final SignalChain EMPTY = new SignalChain((Vehicle) null, EMPTY_LIST);

    private SignalChain(Vehicle master, ImmutableList2<Vehicle> items) {
        super(master, items);
    }

    public static SignalChain fromListAt(int index, List<Vehicle> list) {
        int size = list != null ? list.size() : 0;
        // The primary is picked only when the index is in range. Index 5 with a 3-item list gives
        // no primary, but the list is still copied.
        Vehicle master = index >= 0 && index < size ? list.get(index) : null;
        if (size == 0 && master == null) {
            return EMPTY;
        } else {
            ImmutableList2<Vehicle> items = ImmutableList2.copyOf(list);
            return new SignalChain(master, items);
        }
    }

    public static SignalChain fromArrayAt(int index, Vehicle... vehicles) {
        int size = vehicles != null ? vehicles.length : 0;
        Vehicle master = index >= 0 && index < size ? vehicles[index] : null;
        if (size == 0 && master == null) {
            return EMPTY;
        } else {
            ImmutableList2<Vehicle> items = ImmutableList2.of(vehicles);
            return new SignalChain(master, items);
        }
    }

    public static SignalChain of(Vehicle master) {
        return master == null ? EMPTY : new SignalChain(master, EMPTY_LIST);
    }

    /**
     * The same item returns this chain. A null item drops the primary. A new item becomes primary
     * and is appended only if the extras are non-empty and lack it, so on an empty list it becomes
     * primary alone.
     */
    public SignalChain add(Vehicle item) {
        if (this.primary == item) {
            return this;
        } else if (item == null) {
            return this.extras.isEmpty() ? EMPTY : new SignalChain((Vehicle) null, this.extras);
        } else if (!this.extras.isEmpty() && !this.extras.contains(item)) {
            ImmutableList2<Vehicle> items = this.extras.plus(item);
            return new SignalChain(item, items);
        } else {
            return new SignalChain(item, this.extras);
        }
    }

    /**
     * When the item is not in the extras, the chain only loses a matching primary. Otherwise the
     * item leaves the extras and the primary is cleared if it was that item, and nothing left
     * means EMPTY.
     */
    public SignalChain remove(Vehicle item) {
        int i = this.extras.indexOf(item);
        if (i < 0) {
            return this.primary == item ? new SignalChain((Vehicle) null, this.extras) : this;
        } else {
            Vehicle master = this.primary != item ? (Vehicle) this.primary : null;
            ImmutableList2<Vehicle> items = this.extras.removeAt(i);
            return master != null || !items.isEmpty() ? new SignalChain(master, items) : EMPTY;
        }
    }
}
