package app.station.listeners;

import app.railway.control.ItemProperty;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;

/**
 * The callbacks overridden here are no-ops, so a subclass only overrides the events it needs.
 */
public class EmptyLocListener implements TurnoutListener {

	/**
	 * Creates a new {@code EmptyLocListener} instance.
	 */
	public EmptyLocListener() {
		// nothing
	}

	@Override
	public void onRemoved(RollingStock _item) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(RollingStock _item, ItemProperty _property, Object _value) {
		// empty implementation
	}

	@Override
	public void onOccupancyChanged(RollingStock _item, Occupancy _value) {
		// empty implementation
	}

	@Override
	public void onStateCleared(RollingStock _item, TimedValue _value) {
		// empty implementation
	}

	@Override
	public void onStateChanged(RollingStock _item, TimedValue _state) {
		// empty implementation
	}

}
