/*
 * Command that switches one numbered function of a locomotive on or off through the session's
 * sendMessageWithFlag. It describes the change as ", newFunction(n)=true" or "=false" after the
 * vehicle line.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

import java.io.IOException;

/**
 * Enables or disables a function for the provided vehicle.
 *
 * @param <V> is the vehicle type
 */
public final class SetFunctionEnabled<V extends Locomotive> extends VehicleCommand<V> {
    private final int function;
    private final boolean enabled;

    public SetFunctionEnabled(final V locomotive, final int function, final boolean enabled) {
        super(locomotive);
        this.function = function;
        this.enabled = enabled;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.sendMessageWithFlag(vehicle, function, enabled);
    }

    @Override
    public final void describe(StringBuilder message) {
        super.describe(message);
        message.append(", newFunction(");
        message.append(function);
        message.append(")=");
        // For example, function 2 disabled renders ", newFunction(2)=false".
        message.append(enabled);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetFunctionEnabled) {
            final SetFunctionEnabled<?> next = (SetFunctionEnabled<?>) item;
            // The enabled flag is ignored, so enabling and disabling function 2 on the same
            // locomotive object match; different function numbers never do.
            return vehicle == next.vehicle && function == next.function;
        }
        return false;
    }
}
