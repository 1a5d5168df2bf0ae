/*
 * Receives changes to the routes held by a TrainRouteRegistry. Single additions, removals and
 * property changes each pass the registry and the Vehicle concerned, and routesChanged covers the
 * collection as a whole.
 */
package app.station.listeners;

import accessory.TrainRouteRegistry;
import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;

/**
 * Train route collection events.
 */
public interface TrainRouteListener extends Listener {

	void routeAdded(TrainRouteRegistry _registry, Vehicle _route);

	/**
	 * Reports a property change of a train route (TrainRouteRegistry.onPropertyChanged).
	 */
	void routeChanged(TrainRouteRegistry _registry, Vehicle _route, TrainProperty _property, Object _value);

	void routeRemoved(TrainRouteRegistry _registry, Vehicle _route);

	void routesChanged(TrainRouteRegistry _registry);

}
