package app.railway.control;

import app.util.Slot;

/**
 * Base class providing a path, with a helper for block reference slots.
 */
public abstract class BlockResolver {

    public abstract SpeedMeasurementType getPath();

    /**
     * A null block gives an empty slot, so callers always receive a slot.
     */
    static final Slot<RollingStock> blockRef(RollingStock block) {
        return block == null ? Slot.empty() : block.getProfile();
    }

}
