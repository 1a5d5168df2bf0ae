/*
 * Notifier that tells each ControlListener in the given set about a change by calling onChanged
 * with the AbstractAccessory it was built for.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.ControlListener;
import app.util.ImmutableSet;

class OwnerBinding extends ListenerNotifier<ControlListener> {

    final AbstractAccessory owner;

    OwnerBinding(AbstractAccessory owner, ImmutableSet<ControlListener> listeners) {
        super(listeners);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(ControlListener listener) {
        listener.onChanged(owner);
    }

}
