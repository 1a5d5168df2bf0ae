/*
 * A Controller2 for Block3 items with TrackRouteListener listeners, adding item creation and a
 * disabled-state setter.
 */
package app.railway.control;

import app.station.listeners.TrackRouteListener;

public interface ItemManager extends Controller2<Block3, TrackRouteListener> {

	Block3 createItem(String category, String name);

	void setItemState(Block3 item, boolean disabled);

}
