/*
 * ListenerSet specialised for Vehicle routes. When the set gains or loses a route, its single
 * shared listener is attached to or detached from that route.
 */
package accessory;

import app.railway.control.Vehicle;
import app.station.listeners.VehicleListener;

/**
 * Binds the one train route listener given here to each train route of a train through the
 * route's add and remove methods.
 */
public final class SectionRegistry extends ListenerSet<Vehicle, VehicleListener> {

	public SectionRegistry(VehicleListener listener) {
		super(listener);
	}

	@Override
	public void onAdded(Vehicle route, VehicleListener listener) {
		// The route's own listener list does the bookkeeping; nothing is stored here.
		route.addListener(listener);
	}

	@Override
	public void onRemoved(Vehicle route, VehicleListener listener) {
		route.removeListener(listener);
	}
}
