/*
 * Item manager and matcher over Block3 items that adds a callback for changes to a block's wired
 * state.
 */
package accessory;

import app.railway.control.Block3;
import app.railway.control.ItemManager;
import app.railway.control.ItemMatcher;
import app.railway.control.ItemProperty2;
import app.station.listeners.TrackRouteListener;

public interface WiredListener
		extends
			ItemManager,
			ItemMatcher<Block3, ItemProperty2, TrackRouteListener> {

	void onWiredChanged(Block3 mod, boolean addressed);

}
