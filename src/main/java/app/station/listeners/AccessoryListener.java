/*
 * Route property changes, plus a notice when a route is added.
 */
package app.station.listeners;

import app.railway.control.BlockProperty;
import app.railway.control.Route;

public interface AccessoryListener extends PropertyListener<Route, BlockProperty> {

	void onAdded(Route _mgr);

}
