/*
 * Delivers a vehicle to each SegmentListener through onRemoved when the notifier runs.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

class TargetTask extends ListenerNotifier<SegmentListener> {

    final AbstractVehicle target;

    @Override
    protected void notifyListener(final SegmentListener listener) {
        listener.onRemoved(target);
    }

    TargetTask(final AbstractVehicle target, final ImmutableSet listeners) {
        super(listeners);
        this.target = target;
    }

}
