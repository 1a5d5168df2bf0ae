/*
 * Empty adapter with one callback, onVehicleChanged, which receives a Vehicle. A subclass
 * overrides it to react.
 */
package app.station.listeners;

import app.railway.control.Vehicle;

/**
 * Train route events; callbacks do nothing until overridden.
 */
public abstract class EmptyVehicleListener extends ListenerAdapter {

	/**
	 * Creates a new {@code EmptyVehicleListener} instance.
	 */
	public EmptyVehicleListener() {
		// nothing
	}

	public void onVehicleChanged(Vehicle _route) {
		// empty implementation
	}

}
