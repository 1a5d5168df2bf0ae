/*
 * Command that sends a StateValue together with a switching time for one accessory controller via
 * the session's sendPacketWithDataAndRetry. The description adds the time only when it is
 * positive, and matching ignores the time.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Controller;
import app.railway.control.StateValue;
import app.worker.QueueItem;

public final class SetStateSwitching extends AccessoryCommand {
    private final StateValue newState;
    private final int switchingTime;

    public SetStateSwitching(final Controller controller, final StateValue newState, final int switchingTime) {
        super(controller);
        this.newState = newState;
        this.switchingTime = switchingTime;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.sendPacketWithDataAndRetry(accessory, newState, switchingTime);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        message.append(", newState=");
        message.append(newState);
        // only a positive switching time is reported
        if (switchingTime > 0) {
            // For example, switchingTime 200 adds ", switchingTime=200", while 0 or a negative
            // value adds nothing.
            message.append(", switchingTime=");
            message.append(switchingTime);
        }
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetStateSwitching) {
            final SetStateSwitching next = (SetStateSwitching) item;
            // Two requests with the same controller and StateValue references match even when
            // their switching times differ.
            return accessory == next.accessory && newState == next.newState;
        }
        return false;
    }
}
