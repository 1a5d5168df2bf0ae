/*
 * Tracks a reserved flag per block and derives the crossing's state from those flags. If any flag
 * is true, the two reservations passed to release become RESERVED and FREE; otherwise they are
 * reversed. A railroad-type crossing is also closed or opened to match. setBlockState updates the
 * map under its own lock and calls updateCrossing only on a real change; a CROSSING_TYPE change
 * also re-runs it.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;
import app.railway.control.StateValue;

import java.util.HashMap;
import java.util.Map;

public final class CrossingBlock extends CrossingBlockBase {
    /**
     * Passing null to setBlockState removes the block's key, so an absent key and false both count
     * as not reserved.
     */
    private final Map<Block, Boolean> blockStates;

    public CrossingBlock(String name, String desc,
            StateValue defState, CrossingType option) {
        super(name, desc, defState, option);
        this.blockStates = new HashMap<Block, Boolean>();
    }

    /**
     * Check if any block has a true state.
     * 
     * @return true if at least one block state is true.
     */
    private boolean anyTrue() {
        synchronized (blockStates) {
            for (Boolean value : blockStates.values()) {
                if (value.booleanValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setBlockState(Block block, Boolean reserved) {
        boolean changed = false;
        synchronized (blockStates) {
            if (reserved == null) {
                changed = blockStates.remove(block) != null;
            } else {
                Boolean prev = blockStates.put(block, reserved);
                // A new key, or true placed over false, counts as a change; true placed over true
                // does not, so updateCrossing is skipped.
                changed = (prev == null || prev.booleanValue() != reserved
                        .booleanValue());
            }
        }
        if (changed) {
            updateCrossing();
        }
    }

    @Override
    protected void firePropertyChanged(LayoutProperty key, Object old) {
        if (key == LayoutProperty.CROSSING_TYPE) {
            updateCrossing();
        }
        super.firePropertyChanged(key, old);
    }

    @Override
    public void dispose() {
        // clearStates does not call updateCrossing, so the last derived state is left in place.
        clearStates();
        super.dispose();
    }

    /**
     * Update the control states from the block states. Crossings whose type is
     * railroad are also closed or opened accordingly.
     */
    void updateCrossing() {
        // The map is locked only while reading, so the flags can change again before the states
        // below are applied.
        boolean truth = anyTrue();
        CrossingType type = getOptions2();
        Reservation auState;
        Reservation sState;
        if (truth) {
            auState = Reservation.RESERVED;
            sState = Reservation.FREE;
        } else {
            auState = Reservation.FREE;
            sState = Reservation.RESERVED;
        }
        release(auState, sState);
        if (type.isRailroad()) {
            CrossingState controlState;
            if (truth) {
                controlState = CrossingState.CLOSED;
            } else {
                controlState = CrossingState.OPEN;
            }
            // applyState runs only when the target state differs from the current one.
            if (controlState != getState()) {
                applyState(controlState);
            }
        }
    }

    public void clearStates() {
        synchronized (blockStates) {
            blockStates.clear();
        }
    }
}
