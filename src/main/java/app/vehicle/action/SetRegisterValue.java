/*
 * Command that writes a ConfigurationCommand value into a register, identified by a TrackPosition,
 * of an accessory controller via the session's sendPacketRequest. It extends the accessory
 * description with the register and value, and it matches another write to the same controller and
 * register index.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.TrackPosition;
import app.worker.QueueItem;

import java.io.IOException;

public final class SetRegisterValue extends AccessoryCommand {
    private final TrackPosition register;
    private final ConfigurationCommand value;

    public SetRegisterValue(final Controller controller, final TrackPosition register, final ConfigurationCommand value) {
        super(controller);
        this.register = register;
        this.value = value;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.sendPacketRequest(accessory, register, value);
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
    public boolean tryMerge(final QueueItem item) {
        if (item instanceof SetRegisterValue) {
            final SetRegisterValue next = (SetRegisterValue) item;
            // The value plays no part, so two writes of different values to the same register
            // index match; the controller is compared by reference.
            return accessory == next.accessory && register.sameIndexAs(next.register);
        }
        return false;
    }
}
