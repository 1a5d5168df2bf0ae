/*
 * Listener notifier that carries a vehicle and an InfoCategory. The base class walks the listener
 * set given at construction and calls notifyListener, which reports onInfoChanged to each
 * listener.
 */
package accessory;

import app.railway.control.InfoCategory;
import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

/**
 * Tells each listener of a train that some of its state (the given category) changed.
 */
class SignalConfigTask extends ListenerNotifier<SegmentListener> {

	final AbstractVehicle vehicle;
	final InfoCategory category;

	SignalConfigTask(AbstractVehicle vehicle, ImmutableSet listeners, InfoCategory category) {
		super(listeners);
		this.vehicle = vehicle;
		this.category = category;
	}

	@Override
	protected void notifyListener(SegmentListener listener) {
		listener.onInfoChanged(vehicle, category);
	}
}
