/*
 * Notifies each ControlListener of an accessory's position change, passing the two integers of the
 * reported pair unchanged and in their order.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.ControlListener;
import app.util.ImmutableSet;

/**
 * Passes a pair of values reported for an accessory (fireCommand) to each of its listeners.
 */
class CommandEvent extends ListenerNotifier<ControlListener> {

    final AbstractAccessory owner;
    final int first;
    final int second;

    CommandEvent(AbstractAccessory owner, ImmutableSet<ControlListener> listeners, int first, int second) {
        super(listeners);
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    protected void notifyListener(ControlListener listener) {
        listener.onPositionChanged(owner, first, second);
    }

}
