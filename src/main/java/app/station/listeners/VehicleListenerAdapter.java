package app.station.listeners;

import app.railway.control.Vehicle2;

/**
 * Train type events; callbacks do nothing until overridden.
 */
public abstract class VehicleListenerAdapter extends ListenerAdapter {

	/**
	 * Creates a new {@code VehicleListenerAdapter} instance.
	 */
	public VehicleListenerAdapter() {
		// nothing
	}

	public void forwardEvent(Vehicle2 _type) {
		// empty implementation
	}

}
