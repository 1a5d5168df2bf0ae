/*
 * Checks that Reservation values combine an occupation with a reservation count, a shunt flag and
 * an optional turnout state. Reserve and release return the shared constants that the tests
 * compare with assertSame.
 */
package app.railway.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReservationTest {
	@Test
	public void reservationsCountUpAndDownKeepingTheOccupation() {
		// Reserving an occupied item twice counts two reservations. One release leaves one, hence
		// RESERVED_OCCUPIED, and a second release returns to plain OCCUPIED.
		Reservation r = Reservation.OCCUPIED.reserve(false, null).reserve(false, null);
		assertTrue(r.isReserved() && r.isOccupied() && r.isLocked());
		assertSame(Reservation.RESERVED_OCCUPIED, r.release());
		assertSame(Reservation.OCCUPIED, r.release().release());
	}

	@Test
	public void aReservedItemRefusesTheOtherShuntFlag() {
		Reservation shunt = Reservation.FREE.reserve(true, null);
		// A second reserve with the other shunt flag returns the same instance unchanged.
		assertSame(shunt, shunt.reserve(false, null));
		assertFalse(shunt.allows(false));
		assertTrue(Reservation.FREE.allows(false));
	}

	@Test
	public void aReservedItemAllowsOnlyItsOwnState() {
		Reservation r = Reservation.FREE.reserve(false, TurnoutState.DIVERGING);
		assertTrue(r.allows(false, TurnoutState.DIVERGING));
		assertFalse(r.allows(false, TurnoutState.STRAIGHT));
		assertFalse(Reservation.RESERVED.allows(false, TurnoutState.STRAIGHT));
	}
}
