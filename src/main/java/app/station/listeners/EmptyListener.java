package app.station.listeners;

import app.railway.control.BlockProperty;
import app.railway.control.Route;

/**
 * Declares no methods of its own; its behaviour is whatever AccessoryListener and its parents
 * provide.
 */
public class EmptyListener implements AccessoryListener {

	/**
	 * Creates a new {@code EmptyListener} instance.
	 */
	public EmptyListener() {
		// nothing
	}

	@Override
	public void onAdded(Route _route) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(Route _route, BlockProperty _property, Object _value) {
		// empty implementation
	}

}
