/*
 * Delivers a vehicle to each SegmentListener through onChange when the notifier runs.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

class TargetHandler extends ListenerNotifier<SegmentListener> {

    final AbstractVehicle target;

    @Override
    protected void notifyListener(final SegmentListener listener) {
        listener.onChange(target);
    }

    TargetHandler(final AbstractVehicle target, final ImmutableSet listeners) {
        super(listeners);
        this.target = target;
    }

}
