/*
 * Callbacks a CarRouteRegistry raises about its car routes, which are typed as Platform. They
 * cover single additions and removals, per-route property changes, and a bulk carRoutesChanged
 * that names no route. An implementer must provide all four.
 */
package app.station.listeners;

import accessory.CarRouteRegistry;
import app.railway.control.Platform;
import app.railway.control.PropertyKey;

/**
 * Car route collection events.
 */
public interface CarRouteListener extends Listener {

	void carRouteAdded(CarRouteRegistry _registry, Platform _route);

	/**
	 * Reports a property change of a car route (CarRouteRegistry.onPropertyChanged).
	 */
	void carRouteChanged(CarRouteRegistry _registry, Platform _route, PropertyKey _key, Object _value);

	void carRouteRemoved(CarRouteRegistry _registry, Platform _route);

	void carRoutesChanged(CarRouteRegistry _registry);

}
