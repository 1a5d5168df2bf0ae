/*
 * Identity-keyed item that refers to its target through the Slot from the item's getProfile(). It
 * counts as hidden once that slot stops yielding the target. sameAs requires both the same id and
 * an equal slot.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.Slot;

public abstract class WeakRefItem<T extends SpeedSource> extends IdentityKey {
    private final Slot<T> target;

    protected WeakRefItem(T item, int id) {
        super(id);

        target = (item != null) ? (Slot<T>) (Slot) item.getProfile() : null;
    }

    protected final boolean sameAs(WeakRefItem<?> t) {
        return isSameId(t) && Comparisons.equalObjects(target, t.target);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode() * 31;
        result += (target != null) ? target.hashCode() : 0;
        return result;
    }

    @Override
    public boolean isHidden() {
        return isTargetCleared();
    }

    public abstract TrackObjectType kind();

    public final T getTarget() {
        return (target != null) ? target.get() : null;
    }

    /**
     * False for a null item, which never had a slot.
     */
    public final boolean isTargetCleared() {
        return ((target != null) && (target.get() == null));
    }
}
