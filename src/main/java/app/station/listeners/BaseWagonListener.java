/*
 * Combines StateListener and WagonListener into one adapter with empty bodies. A single object can
 * then be registered for layout-state, wagon-manager and interface-state events and override only
 * what it uses. None of these methods carry @Override, so a misspelled override compiles as a new
 * method and never gets called.
 */
package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.LayoutController;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import app.railway.control.WagonProperty;

/**
 * Wagon collection events; callbacks do nothing until overridden.
 */
public abstract class BaseWagonListener extends ListenerAdapter implements StateListener, WagonListener {

	/**
	 * Creates a new {@code BaseWagonListener} instance.
	 */
	public BaseWagonListener() {
		// nothing
	}

	public void changed(LayoutController _layout) {
		// empty implementation
	}

	public void onWagonPropertyChanged(WagonManager _manager, Wagon _wagon, WagonProperty _property, Object _value) {
		// empty implementation
	}

	public void wagonAdded(WagonManager _manager, Wagon _wagon) {
		// empty implementation
	}

	public void wagonRemoved(WagonManager _manager, Wagon _wagon) {
		// empty implementation
	}

	public void wagonsChanged(WagonManager _manager) {
		// empty implementation
	}

	/**
	 * The value is an untyped Object, so an override should check its type before casting.
	 */
	public void onStateChanged(ControlInterface _inf, int _pin, int _address, Object _value) {
		// empty implementation
	}

}
