/*
 * Abstract VehicleListener whose three Vehicle callbacks all do nothing. A subclass overrides only
 * the events it handles and inherits no-ops for the rest.
 */
package app.station.listeners;

import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;

/**
 * Train route events; callbacks do nothing until overridden.
 */
public abstract class VehicleAdapter implements VehicleListener {

	/**
	 * Creates a new {@code VehicleAdapter} instance.
	 */
	public VehicleAdapter() {
		// nothing
	}

	public void onPropertyChanged(Vehicle _route, TrainProperty _property, Object _value) {
		// empty implementation
	}

	public void onChanged(Vehicle _route) {
		// empty implementation
	}

	public void onItemsChanged(Vehicle _route, TrainProperty _property, Object _value) {
		// empty implementation
	}

}
