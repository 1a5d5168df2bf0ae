/*
 * Command that sends a StateValue for one accessory controller through the session's
 * sendPacketWithData. It is described as the accessory line plus ", newState=" and the value.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Controller;
import app.railway.control.StateValue;
import app.worker.QueueItem;

public final class SetState extends AccessoryCommand {
    private final StateValue newState;

    public SetState(final Controller controller, final StateValue newState) {
        super(controller);
        this.newState = newState;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.sendPacketWithData(accessory, newState);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        message.append(", newState=");
        message.append(newState);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetState) {
            final SetState next = (SetState) item;
            // Matches only when both the controller and the StateValue are the very same
            // references.
            return accessory == next.accessory && newState == next.newState;
        }
        return false;
    }
}
