/*
 * Empty adapter for a single callback carrying the builder, the segment, a reservation and a flag.
 */
package app.station.listeners;

import app.railway.control.BlockReservation;
import app.railway.control.ElementBuilder;
import app.railway.control.Segment;

/**
 * Reservation events of the segment collection; callbacks do nothing until overridden.
 */
public abstract class ReservationListener extends ListenerAdapter {

	/**
	 * Creates a new {@code ReservationListener} instance.
	 */
	public ReservationListener() {
		// nothing
	}

	/**
	 * Override this to react to a segment's reservation. The _onlyShorten flag is passed as the
	 * sender gives it, and nothing here reads it.
	 */
	public void onTrainReservation(ElementBuilder _builder, Segment _segment, BlockReservation _reservation, boolean _onlyShorten) {
		// empty implementation
	}

}
