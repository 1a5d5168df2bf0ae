/*
 * Command that sends a Reservation for one accessory controller through the session's
 * sendPacketWithOptions. It appends ", newReservation=" and the reservation to the accessory
 * description.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Controller;
import app.railway.control.Reservation;
import app.worker.QueueItem;

public final class SetReservation extends AccessoryCommand {
    private final Reservation newReservation;

    public SetReservation(final Controller controller, final Reservation newReservation) {
        super(controller);
        this.newReservation = newReservation;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.sendPacketWithOptions(accessory, newReservation);
    }

    @Override
    protected void describe(StringBuilder message) {
        super.describe(message);
        message.append(", newReservation=");
        message.append(newReservation);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetReservation) {
            final SetReservation next = (SetReservation) item;
            // Both the controller and the reservation must be the same objects; an equal but
            // separate Reservation instance does not match.
            return accessory == next.accessory && newReservation == next.newReservation;
        }
        return false;
    }
}
