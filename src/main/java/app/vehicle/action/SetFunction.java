/*
 * Command that sends a whole BitVector of functions for one locomotive through the session's
 * sendMessageWithHandler. It appends the vector to the vehicle description as ", newFunction="
 * followed by the vector's string form.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.BitVector;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

import java.io.IOException;

/**
 * Sets functions of the provided vehicle.
 *
 * @param <V> is the vehicle type
 */
public final class SetFunction<V extends Locomotive> extends VehicleCommand<V> {
    private final BitVector function;

    public SetFunction(final V locomotive, final BitVector function) {
        super(locomotive);
        this.function = function;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.sendMessageWithHandler(vehicle, function);
    }

    @Override
    public final void describe(StringBuilder message) {
        super.describe(message);
        message.append(", newFunction=");
        message.append(function);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetFunction) {
            final SetFunction<?> next = (SetFunction<?>) item;
            // The BitVector is not compared, so two SetFunction tasks for the same locomotive
            // object match even when their vectors differ.
            return vehicle == next.vehicle;
        }
        return false;
    }
}
