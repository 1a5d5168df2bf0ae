/*
 * Draws a relay symbol and maps clicks to relay commands. Drawing shows the relay's state only in
 * control mode, with a reserved marker when needed. Setting or swapping the target copies its
 * relay type, which is used for drawing.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.ItemActions;
import app.railway.control.RelayType;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;

/**
 * Element handler for a relay symbol.
 */
public final class FilterTool extends AccessoryPanel<Shaped, TaskHolder> {

    /**
     * Relay type passed to the context when drawing; it is updated from the target's task and kept
     * when the target is null.
     */
    private RelayType relayType;

    /**
     * Produces a new {@link FilterTool} instance.
     *
     * @param item  {@link RelayType}
     */
    public FilterTool(final RelayType item) {
        super(Direction.NONE);
        this.relayType = item;
    }

    /**
     * Determines the target {@link TaskHolder}.
     *
     * @return {@link TaskHolder}
     */
    public final TaskHolder getTarget() {
        return getDelegate();
    }

    /**
     * Resolves the provided state for accessories.
     *
     * @param relay {@link TaskHolder}
     * @return {@link AccessoryState}
     */
    public final AccessoryState resolveState(final TaskHolder relay) {
        // A null relay and a non-accessory state both give ALL. While the current state differs
        // from the target state, the relay is still switching, so NONE is returned.
        if (null != relay) {
            final StateValue state = relay.getState();
            if (state != relay.getTargetState()) {
                return AccessoryState.NONE;
            }
            if (state instanceof AccessoryState) {
                return (AccessoryState) state;
            }
        }
        return AccessoryState.ALL;
    }

    @Override
    public void accept(final ToolContext art) {
        final TaskHolder relay = getTarget();
        final AccessoryState state;
        StatusMarker flag = null;
        if (null != relay && art.getMode().isControl()) {
            state = resolveState(relay);

            if (relay.getReservation().isReserved()) {
                flag = StatusMarker.RESERVED;
            }
        } else {
            state = AccessoryState.ALL;
        }
        validate();
        art.setItem(this);
        art.setRelayType(this.relayType, state);
        if (null != flag) {
            art.drawMarker(flag);
        }
    }

    @Override
    public boolean handleInput(final InputState input) {
        // Counts other than one are rejected before the target is checked, so double clicks are
        // not handled here.
        if (!input.isSingleCount()) {
            return false;
        }

        final TaskHolder relay = getTarget();
        if (null != relay) {
            final boolean repeat = input.isRepeat();
            // A repeat combined with toggle resets the relay; any other single input toggles it,
            // passing the repeat flag on. True is returned even with no relay bound.
            if (repeat && input.isToggle()) {
                relay.reset();
            } else {
                ItemActions.toggleRelay(relay, repeat);
            }
        }
        return true;
    }

    /**
     * Sets the target object.
     *
     * @param item {@link TaskHolder}
     */
    public final void setTarget(final TaskHolder item) {
        if (null != item) {
            this.relayType = item.getTask();
        }
        setAccessory(item);
    }

    @Override
    protected final void onElementSwapped(final Controller oldValue) {
        final TaskHolder item = getTarget();
        // Only a swap of the current target refreshes the relay type and calls onCancel.
        if (item == oldValue) {
            this.relayType = item.getTask();
            onCancel();
        }
    }
}
