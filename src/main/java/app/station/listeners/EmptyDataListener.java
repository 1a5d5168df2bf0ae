package app.station.listeners;

import app.railway.control.StationProperty;
import app.railway.control.Train;

/**
 * Both callbacks ignore the event, so a subclass overrides only what it needs.
 */
public class EmptyDataListener implements TrainListener {

	/**
	 * Creates a new {@code EmptyDataListener} instance.
	 */
	public EmptyDataListener() {
		// nothing
	}

	@Override
	public void onRemoved(Train _train) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(Train _train, StationProperty _property, Object _value) {
		// empty implementation
	}

}
