/*
 * Connection directions of a turntable, with integer codes 0 to 4 and labels translated once when
 * the enum loads. NONE stands for no connection and is also the fallback for unknown codes.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

public enum TurntableDirection implements IntValued<TurntableDirection> {

	NONE(0, Messages.translate("turntable.connection.direction.none")),
	KEEP(1, Messages.translate("turntable.connection.direction.keep")),
	TURN(2, Messages.translate("turntable.connection.direction.turn")),
	FORWARD(3, Messages.translate("turntable.connection.direction.forward")),
	BACKWARD(4, Messages.translate("turntable.connection.direction.backward"));

	/**
	 * Assigned only in the constructor, even though the fields are not declared final.
	 */
	private int value;
	private String label;

	private TurntableDirection(final int value, final String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public TurntableDirection forValue(final int value) {
		// Any code outside 1 to 4, including 0 and negative values, maps to NONE. The receiver
		// plays no part in the result.
		if (KEEP.value == value) {
			return KEEP;
		} else if (TURN.value == value) {
			return TURN;
		} else if (FORWARD.value == value) {
			return FORWARD;
		} else if (BACKWARD.value == value) {
			return BACKWARD;
		}
		return NONE;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Every direction except NONE counts as connected.
	 */
	public boolean isConnected() {
		return this != NONE;
	}
}
