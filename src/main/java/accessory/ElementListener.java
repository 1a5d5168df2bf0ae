/*
 * Listener contract for route elements, on top of the AccessoryIndex and ItemMatcher contracts,
 * with callbacks for resetting a route and for setting or clearing one named item on it.
 */
package accessory;

import app.railway.control.AccessoryIndex;
import app.railway.control.BlockProperty;
import app.railway.control.ItemMatcher;
import app.railway.control.NamedItem;
import app.railway.control.Route;
import app.station.listeners.LocListener;

public interface ElementListener extends AccessoryIndex, ItemMatcher<Route, BlockProperty, LocListener> {

	void handleReset(Route route);
	
	void handleSet(Route route, NamedItem item);
	
	void handleClear(Route route, NamedItem item);
}
