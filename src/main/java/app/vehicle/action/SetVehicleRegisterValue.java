/*
 * Command that writes a ConfigurationCommand value into a register of one locomotive, addressed by
 * a TrackPosition, through the session's sendRequest. The vehicle description is extended with the
 * register and value. Matching needs the same locomotive object and a register for which
 * sameIndexAs holds.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Locomotive;
import app.railway.control.TrackPosition;
import app.worker.QueueItem;

import java.io.IOException;

/**
 * @param <V> is the vehicle type
 */
public final class SetVehicleRegisterValue<V extends Locomotive> extends VehicleCommand<V> {
    private final TrackPosition register;
    private final ConfigurationCommand value;

    public SetVehicleRegisterValue(final V locomotive, final TrackPosition register, final ConfigurationCommand value) {
        super(locomotive);
        this.register = register;
        this.value = value;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.sendRequest(vehicle, register, value);
    }

    @Override
    public void describe(StringBuilder message) {
        super.describe(message);
        message.append(", register=");
        message.append(register);
        message.append(", value=");
        message.append(value);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        if (item instanceof SetVehicleRegisterValue) {
            final SetVehicleRegisterValue<?> next = (SetVehicleRegisterValue<?>) item;
            // The value is not compared, so writes of different values to the same register index
            // on the same locomotive match.
            return vehicle == next.vehicle && register.sameIndexAs(next.register);
        }
        return false;
    }
}
