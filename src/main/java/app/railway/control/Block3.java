/*
 * Declares a layout item that pairs ItemProperty2 properties with TrackRouteListener children and
 * acts as an ObjectRegistry of AccessoryResetMode. It holds a TrackRoute of items, activate and
 * release feedbacks, an index, a rhythm value and an active flag, which ItemActions.toggleBlock
 * flips.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.WiredListener;
import app.station.listeners.TrackRouteListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Block3 extends Pairing<ItemProperty2, TrackRouteListener>, ObjectRegistry<AccessoryResetMode> {
    /**
     * Interface fields are implicitly static and final, so this one set is shared by every
     * implementation.
     */
    EnumBitSet<AccessoryResetMode> itemType = EnumBitSet.noneOf(AccessoryResetMode.class);

    @Override
    Slot<Block3> getProfile();

    boolean setEnabled(boolean enabled);

    void setItems(TrackRoute items);

    void setActivateFeedback(RollingStock activateFeedBack);

    void setReleaseFeedback(RollingStock releaseFeedBack);

    void addPart(WiredListener listener);

    void setActive(boolean active);

    TrackRoute getItems();

    int getIndex();

    boolean isActive();

    void addLayoutChild(TrackRouteListener child);

    void removeLayoutChild(TrackRouteListener child);

    void setRhythm(int value);

    RollingStock getActivateFeedback();
    RollingStock getReleaseFeedback();
}
