/*
 * Command that passes a locomotive and a Direction to the session's cancelMessageFor and, when the
 * direction reports isDirected, appends it to the vehicle description. Matching needs the same
 * locomotive object and the same direction reference.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

import java.io.IOException;

/**
 * Sets a new direction for the provided vehicle.
 *
 * @param <V> is the vehicle type
 */
public final class SetDirection<V extends Locomotive> extends VehicleCommand<V> {
    private final Direction direction;

    public SetDirection(final V locomotive, final Direction direction) {
        super(locomotive);
        this.direction = direction;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.cancelMessageFor(vehicle, direction);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        // If isDirected is false, only the vehicle line remains, for example "\nVehicle: <name>".
        if (direction.isDirected()) {
            message.append(", direction=");
            message.append(direction);
        }
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetDirection) {
            final SetDirection<?> next = (SetDirection<?>) item;
            // Both parts use ==, so a request with another direction never matches.
            return vehicle == next.vehicle && direction == next.direction;
        }
        return false;
    }
}
