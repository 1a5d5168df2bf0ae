package app.station.listeners;

import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;

/**
 * Concrete ControlListener whose callbacks are all no-ops, so it can be registered as is or partly
 * overridden.
 */
public class BaseStationListener implements ControlListener {

	/**
	 * Creates a new {@code BaseStationListener} instance.
	 */
	public BaseStationListener() {
		// nothing
	}

	@Override
	public void onReserved(Controller _controller, Reservation _reservation) {
		// empty implementation
	}

	@Override
	public void onAdded(Controller _item) {
		// empty implementation
		
	}

	@Override
	public void onChanged(Controller _item) {
		// empty implementation
	}

	@Override
	public void onRemoved(Controller _item) {
		// empty implementation
		
	}

	@Override
	public void onPositionChanged(Controller _item, int _index, int _routeIndex) {
		// empty implementation
		
	}

	@Override
	public void onPropertyChanged(Controller _item, LayoutProperty _property, Object _value) {
		// empty implementation
		
	}

}
