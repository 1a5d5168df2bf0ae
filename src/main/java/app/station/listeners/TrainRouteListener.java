package app.station.listeners;

import accessory.TrainRouteRegistry;
import app.railway.control.Vehicle;

/**
 * Train route collection events.
 */
public interface TrainRouteListener extends Listener {

	void routeAdded(TrainRouteRegistry _registry, Vehicle _route);

	void routeRemoved(TrainRouteRegistry _registry, Vehicle _route);

	void routesChanged(TrainRouteRegistry _registry);

}
