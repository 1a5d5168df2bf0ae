/*
 * Delivers one float value for a vehicle to segment listeners as a speed change. The listener set
 * goes to the ListenerNotifier base, and each notified handler gets the same owner and value.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

class FloatSetterTask extends ListenerNotifier<SegmentListener> {
    final AbstractVehicle owner;
    final float v;

    FloatSetterTask(final AbstractVehicle owner, ImmutableSet all, float v) {
        super(all);
		this.owner = owner;
		this.v = v;
	}

	@Override
    protected void notifyListener(SegmentListener handler) {
		handler.onSpeedChanged(owner, v);
	}
}
