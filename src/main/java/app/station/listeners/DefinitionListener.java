package app.station.listeners;

import accessory.TrainRouteRegistry;
import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;

/**
 * Train route definition events.
 */
public interface DefinitionListener extends Listener {

	/**
	 * Reports a changed property of a train route.
	 */
	void onDefinitionChanged(TrainRouteRegistry _registry, Vehicle _route, TrainProperty _property, Object _value);

}
