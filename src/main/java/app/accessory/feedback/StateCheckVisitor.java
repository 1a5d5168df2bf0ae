package app.accessory.feedback;

import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.TaskHolder;
import app.station.listeners.BaseStationListener;

/**
 * A listener that waits until the controller reaches the expected
 * state, then removes itself and applies the new state to the sink.
 */
class StateCheckVisitor extends BaseStationListener {
    /** The owning controller */
    final RelayController owner;
    /** The target for the {@link TaskHolder#applyState} callback. */
    final TaskHolder sink;
    /** The state to wait for. */
    final AccessoryState expectedState;
    /** The state to report back */
    final AccessoryState newState;

    StateCheckVisitor(RelayController owner, AccessoryState expectedState, TaskHolder sink,
                      AccessoryState newState) {
        this.owner = owner;
        this.expectedState = expectedState;
        this.sink = sink;
        this.newState = newState;
    }

    /**
     * States are compared with ==, so only the same instance matches. The listener removes itself
     * before applying, so a later matching event cannot apply the new state again.
     */
    @Override
    public void onAdded(Controller ac) {
        if (ac.getState() == expectedState) {
            ac.removeListener(this);
            sink.applyState(newState);
        }
    }
}
