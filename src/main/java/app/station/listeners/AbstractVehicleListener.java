package app.station.listeners;

import app.railway.control.Direction;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;

/**
 * Wagon events; callbacks do nothing until overridden.
 */
public abstract class AbstractVehicleListener extends ListenerAdapter {

	/**
	 * Creates a new {@code AbstractVehicleListener} instance.
	 */
	public AbstractVehicleListener() {
		// nothing
	}

	public void onElement(Wagon _wagon) {
		// empty implementation
	}

	public void onElementIndex(Wagon _wagon, int _index) {
		// empty implementation
	}

	public void onPlaced(Wagon _wagon, Direction _direction) {
		// empty implementation
	}

	public void onPropertyChanged(Wagon _wagon, WagonProperty _property, Object _value) {
		// empty implementation
	}

}
