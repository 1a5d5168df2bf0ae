/*
 * Each listener in the set given at creation receives one call with the accessory and the
 * reservation it held before the change.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Reservation;
import app.station.listeners.ControlListener;
import app.util.ImmutableSet;

/**
 * Tells each listener of an accessory that its control state (reservation) changed, passing the
 * replaced value.
 */
class FunctionVisitor extends ListenerNotifier<ControlListener> {

    final AbstractAccessory owner;
    final Reservation value;

    FunctionVisitor(AbstractAccessory owner, ImmutableSet<ControlListener> listeners, Reservation value) {
        super(listeners);
        this.owner = owner;
        this.value = value;
    }

    @Override
    protected void notifyListener(ControlListener listener) {
        listener.onReserved(owner, value);
    }

}
