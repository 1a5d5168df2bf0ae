/*
 * Checks the pin mappings of turnout types and how slip states are classified.
 */
package app.railway.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnoutTypeTest {
	@Test
	public void aThreeWayTurnoutSetsEachPositionWithTwoAddresses() {
		StateMapping mapping = TurnoutType.THREE_WAY.getStateMapping();
		assertEquals(3, mapping.size());
		// For a three-way turnout each position is a group of two pins; the lower diverging
		// position uses the pins with values 1 and 2.
		PinGroup lower = mapping.findByState(TurnoutState.DIVERGE_LOWER);
		assertEquals(2, lower.size());
		assertEquals(1, lower.getPin(0).getValue());
		assertEquals(2, lower.getPin(1).getValue());
	}

	@Test
	public void aPlainTurnoutUsesOnePinPerPosition() {
		StateMapping mapping = TurnoutType.LEFT.getStateMapping();
		// A left turnout maps straight to pin value 0 and diverging to 1.
		assertEquals(0, mapping.findByState(TurnoutState.STRAIGHT).getPin(0).getValue());
		assertEquals(1, mapping.findByState(TurnoutState.DIVERGING).getPin(0).getValue());
	}

	@Test
	public void slipRoutesThroughTheCrossingCountAsStraight() {
		// Crossing through a slip counts as straight and the second slip route as diverging;
		// fromCode resolves the code string to the shared DOUBLE_SLIP constant.
		assertTrue(TurnoutState.CROSS_DIVERGING.isStraight());
		assertTrue(TurnoutState.SLIP_SECOND.isDiverging());
		assertSame(TurnoutType.DOUBLE_SLIP, TurnoutType.fromCode("cross-double-slip"));
	}
}
