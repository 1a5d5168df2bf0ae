/*
 * Command that sends a decoder step and a Direction for one locomotive through the session's
 * sendMessageWithCount. The description appends each value only when it applies, and matching
 * needs vehicle, step and direction all equal.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.worker.QueueItem;

/**
 * Sets a new speed for the provided vehicle.
 *
 * @param <V> is the vehicle type
 */
public final class SetDecoderStep<V extends Locomotive> extends VehicleCommand<V> {
    private final int decoderStep;
    private final Direction direction;

    public SetDecoderStep(final V locomotive, final int decoderStep, final Direction direction) {
        super(locomotive);
        this.decoderStep = decoderStep;
        this.direction = direction;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.sendMessageWithCount(vehicle, decoderStep, direction);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        // A negative step is left out; for example, decoderStep -1 with a direction whose
        // isDirected is false yields just "\nVehicle: <name>".
        if (decoderStep >= 0) {
            message.append(", decoderStep=");
            message.append(decoderStep);
        }
        if (direction.isDirected()) {
            message.append(", direction=");
            message.append(direction);
        }
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetDecoderStep) {
            final SetDecoderStep<?> next = (SetDecoderStep<?>) item;
            // All three fields must agree, and vehicle and direction are compared by reference.
            return vehicle == next.vehicle && decoderStep == next.decoderStep && direction == next.direction;
        }
        return false;
    }
}
