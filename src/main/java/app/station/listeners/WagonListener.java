package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;

/**
 * Wagon collection events.
 */
public interface WagonListener extends Listener {

	void wagonAdded(WagonManager _manager, Wagon _wagon);

	void wagonRemoved(WagonManager _manager, Wagon _wagon);

	void wagonsChanged(WagonManager _manager);

	/**
	 * Reports a state received for a wagon address.
	 */
	void onStateChanged(ControlInterface _inf, int _pin, int _address, Object _value);

}
