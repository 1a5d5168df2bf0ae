/*
 * Notifies each SegmentListener in the given set that a vehicle's desired speed changed. Only the
 * previous value travels with the task; each listener receives the vehicle itself alongside it.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

/**
 * Tells each listener of a train of its changed desired speed (with the previous one).
 */
class BoosterPowerTask extends ListenerNotifier<SegmentListener> {

	final AbstractVehicle vehicle;
	final float previous;

	BoosterPowerTask(AbstractVehicle vehicle, ImmutableSet listeners, float previous) {
		super(listeners);
		this.vehicle = vehicle;
		this.previous = previous;
	}

	@Override
	protected void notifyListener(SegmentListener listener) {
		listener.onDesiredSpeedChanged(vehicle, previous);
	}
}
