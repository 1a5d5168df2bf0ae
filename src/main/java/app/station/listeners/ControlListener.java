package app.station.listeners;

import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;

/**
 * Controller events: additions, position changes, reservations, removals and property changes.
 */
public interface ControlListener extends PropertyListener<Controller, LayoutProperty> {

	void onAdded(Controller _block);
	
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
