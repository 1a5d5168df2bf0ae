/*
 * Notifies each SegmentListener in the given set that a vehicle's direction changed. The task
 * carries only the previous direction; each listener receives the vehicle itself alongside it.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

/**
 * Tells each listener of a train of its changed direction (with the previous one).
 */
class BoosterStatusTask extends ListenerNotifier<SegmentListener> {

	final AbstractVehicle vehicle;
	final Direction previous;

	BoosterStatusTask(AbstractVehicle vehicle, ImmutableSet listeners, Direction previous) {
		super(listeners);
		this.vehicle = vehicle;
		this.previous = previous;
	}

	@Override
	protected void notifyListener(SegmentListener listener) {
		listener.onDirectionChanged(vehicle, previous);
	}
}
