/*
 * Command that switches an address state on or off for one ElementId through the session; matching
 * ignores the on flag.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.control.SessionTask;
import app.railway.control.ElementId;
import app.worker.QueueItem;

public final class Identify extends SessionTask {
    private final ElementId identifier;
    private boolean on;

    public Identify(final ElementId identifier, final boolean on) {
        this.identifier = identifier;
        this.on = on;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.setAddressState(identifier, on);
    }

    @Override
    protected void describe(StringBuilder message) {
        message.append("\nIdentify: ID=0x");
        // The hex digits follow the literal 0x prefix.
        identifier.appendHex(message);
        message.append(" -> ");
        message.append(on ? "on" : "off");
    }

    @Override
    public boolean tryMerge(final QueueItem item) {
        if (item instanceof Identify) {
            final Identify next = (Identify) item;
            // An on request and an off request still match when sameValueAndIndex holds for their
            // identifiers.
            return identifier.sameValueAndIndex(next.identifier);
        }
        return false;
    }
}
