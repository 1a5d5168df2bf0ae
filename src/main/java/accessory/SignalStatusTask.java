/*
 * Listener notifier that hands each listener in the given set the vehicle and the reservation it
 * held before the change. That earlier reservation is captured when the task is built, so later
 * changes do not alter what is reported.
 */
package accessory;

import app.railway.control.BlockReservation;
import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

/**
 * Tells each listener of a train of its changed block reservation (with the previous one).
 */
class SignalStatusTask extends ListenerNotifier<SegmentListener> {

	final AbstractVehicle vehicle;
	final BlockReservation previous;

	SignalStatusTask(AbstractVehicle vehicle, ImmutableSet listeners, BlockReservation previous) {
		super(listeners);
		this.vehicle = vehicle;
		this.previous = previous;
	}

	@Override
	protected void notifyListener(SegmentListener listener) {
		listener.onReservationChanged(vehicle, previous);
	}
}
