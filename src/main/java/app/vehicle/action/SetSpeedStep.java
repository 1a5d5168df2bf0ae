/*
 * Command that passes a locomotive and a speed step to the session's cancelMessageAt. The
 * description shows the step only when it is zero or above, and matching needs the same locomotive
 * and step.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

/**
 * Sets a new speed for the provided vehicle.
 *
 * @param <V> is the vehicle type
 */
public final class SetSpeedStep<V extends Locomotive> extends VehicleCommand<V> {
    private final int speedStep;

    public SetSpeedStep(final V locomotive, final int speedStep) {
        super(locomotive);
        this.speedStep = speedStep;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.cancelMessageAt(vehicle, speedStep);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        // For example, speedStep -1 leaves only "\nVehicle: <name>", while 0 adds ", speedStep=0".
        if (speedStep >= 0) {
            message.append(", speedStep=");
            message.append(speedStep);
        }
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetSpeedStep) {
            final SetSpeedStep<?> next = (SetSpeedStep<?>) item;
            // The locomotive is compared by reference and the step by value.
            return vehicle == next.vehicle && speedStep == next.speedStep;
        }
        return false;
    }
}
