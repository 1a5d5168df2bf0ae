/*
 * Command that passes its locomotive to the session's sendMessage and extends the vehicle
 * description with ", release"; it matches only a ReleaseVehicle holding the same locomotive
 * object.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

import java.io.IOException;

/**
 * @param <V> is the vehicle type
 */
public final class ReleaseVehicle<V extends Locomotive> extends VehicleCommand<V> {
    public ReleaseVehicle(final V locomotive) {
        super(locomotive);
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.sendMessage(vehicle);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        // The vehicle line from VehicleCommand.describe comes first, giving for example
        // "\nVehicle: <name>, release".
        message.append(", release");
    }

    @Override
    public boolean tryMerge(final QueueItem item) {
        if (item instanceof ReleaseVehicle) {
            final VehicleCommand<?> next = (VehicleCommand<?>) item;
            return vehicle == next.vehicle;
        }
        return false;
    }
}
