package app.station.listeners;

import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;

/**
 * Events of one accessory (Controller.addListener), as AbstractAccessory sends them: onAdded
 * when its state has changed (fireStateChanged), onChanged when it starts changing to a target
 * state (fireStateChanging), onReserved for a reservation change, onPositionChanged for a
 * command pair (fireCommand), onPropertyChanged; onRemoved when the accessory is gone (what
 * implementers call from notifyDisposed).
 */
public interface ControlListener extends PropertyListener<Controller, LayoutProperty> {

	void onAdded(Controller _block);

	void onChanged(Controller _item);
	
	void onPositionChanged(Controller _block, int _temperature, int _supply);

	/**
	 * Reports a reservation.
	 *
	 * @param _loco the controller
	 * @param _forward the reservation
	 */
	void onReserved(Controller _loco, Reservation _forward);

	/**
	 * Reports the removal of a controller.
	 */
	void onRemoved(Controller _loco);

}
