package app.railway.control;

import app.util.Slot;

/**
 * Named item that provides a reference slot.
 */
public interface SpeedSource extends NamedItem {

    /**
     * Slot referring to this item. ControlledElement reads its target through it.
     */
    Slot<? extends SpeedSource> getProfile();

}
