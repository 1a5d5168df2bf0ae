package app.station.listeners;

import app.railway.control.ControlState;
import app.railway.control.SignalProperty;

/**
 * Adds a callback for additions to the ControlState property changes.
 */
public interface SignalAspectListener extends PropertyListener<ControlState, SignalProperty> {

	/**
	 * Reports an addition.
	 * @param _route the added item
	 */
	void onAdded(ControlState _route);

}
