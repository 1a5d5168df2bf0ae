/*
 * Enumerates turnout positions, each with an integer code, a label and the output pins that set
 * it, and sorts them into straight and diverging. Pin n belongs to address n / 2, with even pins
 * straight (green) and odd pins diverging (red). A two-pin path therefore sets both addresses of a
 * three-way turnout or slip. NONE and ALL have empty pin paths, only NONE is invalid, and matches
 * compares identity.
 */
package app.railway.control;

import app.util.Messages;

/**
 * The positions of a turnout. Each state knows the output pins that set it on a turnout driven
 * by two decoder addresses (pin 2n = address n straight/green, 2n+1 = diverging/red, see
 * OutputValue): three-way turnouts and slips use two addresses, the others one.
 */
public enum TurnoutState implements StateValue {
	NONE(0, Messages.translate("accessory.state.none")),
	STRAIGHT(1, Messages.translate("turnout.state.straight"), 0),
	DIVERGING(2, Messages.translate("turnout.state.diverging"), 1),
	/**
	 * DIVERGE_LOWER uses pin 1 to set address 0 diverging and pin 2 to set address 1 straight;
	 * DIVERGE_UPPER does the reverse with pins 0 and 3.
	 */
	DIVERGE_LOWER(3, Messages.translate("turnout.state.diverge.lower"), 1, 2),
	DIVERGE_UPPER(4, Messages.translate("turnout.state.diverge.upper"), 0, 3),
	CROSS_STRAIGHT(5, Messages.translate("turnout.state.cross.straight"), 0, 2),
	CROSS_DIVERGING(6, Messages.translate("turnout.state.cross.diverging"), 1, 3),
	/**
	 * SLIP_FIRST has the same pins as DIVERGE_LOWER, and SLIP_SECOND the same as DIVERGE_UPPER, so
	 * only the code tells them apart.
	 */
	SLIP_FIRST(7, Messages.translate("turnout.state.slip.first"), 1, 2),
	SLIP_SECOND(8, Messages.translate("turnout.state.slip.second"), 0, 3),
	/**
	 * ALL uses -2, outside the 0..8 range of the other codes.
	 */
	ALL(-2, Messages.translate("accessory.state.all"));

	private final int code;
	private final String label;
	private final int[] pinPath;

	private TurnoutState(int code, String label, int... pinPath) {
		this.code = code;
		this.label = label;
		this.pinPath = pinPath;
	}

	/**
	 * The straight positions: a plain or three-way turnout's straight track, and both routes
	 * through the crossing of a slip.
	 */
	public boolean isStraight() {
		// NONE and ALL are neither straight nor diverging.
		return this == STRAIGHT || this == CROSS_STRAIGHT || this == CROSS_DIVERGING;
	}

	/**
	 * The turning positions: diverging, either branch of a three-way turnout, either slip.
	 */
	public boolean isDiverging() {
		return this == DIVERGING || this == DIVERGE_LOWER || this == DIVERGE_UPPER
				|| this == SLIP_FIRST || this == SLIP_SECOND;
	}

	/**
	 * Whether a single output sets this state with its first (straight) pin.
	 */
	public boolean isReversed() {
		// True for exactly the same states as isStraight.
		return isStraight();
	}

	/**
	 * The pins that set this state on a turnout driven by two addresses.
	 */
	public int[] getPinPath() {
		// Returns a copy so that callers cannot change the shared array; NONE and ALL give an
		// empty array.
		return pinPath.clone();
	}

	// StateValue.

	@Override
	public ItemType getType() {
		return ItemType.TURNOUT;
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public boolean isValid() {
		return this != NONE;
	}

	@Override
	public boolean matches(StateValue other) {
		return this == other;
	}

	@Override
	public String toString() {
		return label;
	}
}
