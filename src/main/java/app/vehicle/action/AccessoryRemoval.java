/*
 * Command that passes its accessory controller to the session's sendPacket and matches only
 * another removal of the same controller object.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.railway.control.Controller;
import app.worker.QueueItem;

import java.io.IOException;

public final class AccessoryRemoval extends AccessoryCommand {
    public AccessoryRemoval(final Controller controller) {
        super(controller);
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.sendPacket(accessory);
    }

    @Override
    public final boolean tryMerge(final QueueItem item) {
        // Because of &&, the cast runs only after instanceof has passed.
        return item instanceof AccessoryRemoval && accessory == ((AccessoryCommand) item).accessory;
    }
}
