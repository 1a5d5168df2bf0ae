package app.station.listeners;

import app.railway.control.AccessoryIndex;
import app.railway.control.BlockProperty;
import app.railway.control.Route;

/**
 * Route events keyed by an AccessoryIndex. onAdded carries only the index; the other callbacks
 * also carry the route.
 */
public interface LocListener extends Listener {

	/**
	 * Removes a route.
	 * @param _locId the index
	 * @param _route the route
	 */
	void onRouteRemoved(AccessoryIndex _locId, Route _route);

	/**
	 * Updates a route property.
	 * @param _locId the index
	 * @param _route the route
	 * @param _aspect the property
	 * @param _value the new value
	 */
	void onPropertyChanged(AccessoryIndex _locId, Route _route, BlockProperty _aspect, Object _value);

	/**
	 * Add a route.
	 * @param _locId the index
	 */
	void onAdded(AccessoryIndex _locId);

	/**
	 * Change a route.
	 * @param _locId the index
	 * @param _route the route
	 */
	void onRouteChanged(AccessoryIndex _locId, Route _route);

}
