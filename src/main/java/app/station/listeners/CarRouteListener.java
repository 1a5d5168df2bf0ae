package app.station.listeners;

import accessory.CarRouteRegistry;
import app.railway.control.Platform;

/**
 * Car route collection events.
 */
public interface CarRouteListener extends Listener {

	void carRouteAdded(CarRouteRegistry _registry, Platform _route);

	void carRouteRemoved(CarRouteRegistry _registry, Platform _route);

	void carRoutesChanged(CarRouteRegistry _registry);

}
