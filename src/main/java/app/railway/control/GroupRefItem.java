/*
 * Extends a target reference item with a reference to an Edge group and a GroupSide. Two items
 * match only when the id, target slot, group slot and side all match. An item is hidden once
 * either slot stops yielding its object.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.Slot;

public abstract class GroupRefItem<T extends SpeedSource, G extends Edge>
        extends WeakRefItem<T> {
    private final Slot<G> groupRef;

    private final GroupSide side;

    protected GroupRefItem(T item, G gr, GroupSide side, int id) {
        super(item, id);

        // A null group leaves the slot null, so getGroup returns null and isGroupCleared stays
        // false.
        groupRef = (gr != null) ? (Slot<G>) (Slot) gr.getProfile() : null;
        this.side = side;
    }

    protected final boolean sameGroupRefAs(GroupRefItem<?, ?> i2) {
        return sameAs(i2)
                && Comparisons.equalObjects(groupRef, i2.groupRef) && (side == i2.side);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode() * 31;
        result += (groupRef != null) ? groupRef.hashCode() : 0;
        result = 31 * result + side.hashCode();
        return result;
    }

    @Override
    public boolean isHidden() {
        return isTargetCleared() || isGroupCleared();
    }

    public final G getGroup() {
        return (groupRef != null) ? groupRef.get() : null;
    }

    public final boolean isGroupCleared() {
        return ((groupRef != null) && (groupRef.get() == null));
    }
}
