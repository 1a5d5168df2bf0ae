/*
 * Receives events of a WagonManager: single wagons added or removed, the collection as a whole
 * changed, and a property change of one wagon with its manager. onStateChanged instead carries a
 * ControlInterface, pin, address and value, with no wagon or manager.
 */
package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import app.railway.control.WagonProperty;

/**
 * Wagon collection events.
 */
public interface WagonListener extends Listener {

	void wagonAdded(WagonManager _manager, Wagon _wagon);

	void wagonRemoved(WagonManager _manager, Wagon _wagon);

	void wagonsChanged(WagonManager _manager);

	/**
	 * Reports a property change of a wagon, with its manager (WagonSet.onPropertyChanged).
	 */
	void onWagonPropertyChanged(WagonManager _manager, Wagon _wagon, WagonProperty _property, Object _value);

	/**
	 * Reports a state received for a wagon address.
	 */
	void onStateChanged(ControlInterface _inf, int _pin, int _address, Object _value);

}
