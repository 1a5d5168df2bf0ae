/*
 * Command that hands its locomotive to the session's cancelMessage call; in tryMerge it matches
 * only another DeselectVehicle for the identical locomotive object.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

import java.io.IOException;

public final class DeselectVehicle extends VehicleCommand<Locomotive> {
    public DeselectVehicle(final Locomotive locomotive) {
        super(locomotive);
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.cancelMessage(vehicle);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof DeselectVehicle) {
            final VehicleCommand<?> next = (VehicleCommand<?>) item;
            // Compared with ==, so a different Locomotive instance never matches, even if its
            // fields are equal.
            return vehicle == next.vehicle;
        }
        return false;
    }
}
