package app.station.listeners;

import app.railway.control.ControlState;
import app.railway.control.SignalProperty;

/**
 * Only onPropertyChanged is given here, and it ignores the change.
 */
public class EmptyRouteListener implements SignalAspectListener {

	/**
	 * Creates a new {@code EmptyRouteListener} instance.
	 */
	public EmptyRouteListener() {
		// nothing
	}

	@Override
	public void onPropertyChanged(ControlState _route, SignalProperty _property, Object _value) {
		// empty implementation
	}

	@Override
	public void onAdded(ControlState _route) {
		// empty implementation
	}

}
