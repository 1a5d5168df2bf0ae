package app.station.listeners;

import app.map.layer.StationAdapter;
import app.railway.control.CarProperty;
import app.railway.control.TrackBlock;

/**
 * Car collection events; callbacks do nothing until overridden.
 */
public abstract class BaseListener2 extends StationAdapter<TrackBlock, CarProperty> implements SessionListener {

	/**
	 * Creates a new {@code BaseListener2} instance.
	 */
	public BaseListener2() {
		// nothing
	}
}
