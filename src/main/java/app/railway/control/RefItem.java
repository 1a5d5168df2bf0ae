/*
 * Signal handler that reaches its target through the Slot returned by the item's getProfile().
 * getTarget yields null for a null item or once the slot holds nothing. sameAs and hashCode use
 * only the slot.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.Slot;

public abstract class RefItem<T extends SpeedSource> extends SignalHandler {
    private final Slot<T> target;

    protected RefItem(T item) {
        target = (item != null) ? (Slot<T>) (Slot) item.getProfile() : null;
    }

    protected final boolean sameAs(RefItem<?> t) {
        return Comparisons.equalObjects(target, t.target);
    }

    @Override
    public int hashCode() {
        int result = 0;
        result += (target != null) ? target.hashCode() : 0;
        return result;
    }

    public final T getTarget() {
        return (target != null) ? target.get() : null;
    }
}
