/*
 * Events of one rolling-stock item: property changes, removal, occupancy changes, and a timed
 * state being set or cleared. EmptyLocListener implements each of these as a no-op.
 */
package app.station.listeners;

import app.railway.control.ItemProperty;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;

public interface TurnoutListener extends PropertyListener<RollingStock, ItemProperty> {

	void onStateChanged(RollingStock _item, TimedValue _state);
	
	/**
	 * Removes an item.
	 * @param _item the item
	 */
	void onRemoved(RollingStock _item);

	void onOccupancyChanged(RollingStock _item, Occupancy _value);

	void onStateCleared(RollingStock _item, TimedValue _value);

}
