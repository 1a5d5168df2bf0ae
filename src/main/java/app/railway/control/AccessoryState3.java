/*
 * Four accessory states, each pairing an integer code from zero to three with a translated label;
 * helpers test, flip and decode states, and toString shows the label.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

public enum AccessoryState3 implements StateValue, IntValued<AccessoryState3> {
	NONE(0, Messages.translate("accessory.state.none")),
	GREEN(1, Messages.translate("accessory.state.green")),
	RED(2, Messages.translate("accessory.state.red")),
	BOTH(3, Messages.translate("accessory.state.both"));

	/**
	 * Any code outside 1 to 3, negatives included, decodes to NONE rather than failing; for
	 * example 7 gives NONE.
	 */
	public static AccessoryState3 fromValue(int value) {
		switch (value) {
		case 1:
			return GREEN;
		case 2:
			return RED;
		case 3:
			return BOTH;
		default:
			return NONE;
		}
	}

	private final int value;
	private final String label;

	private AccessoryState3(int intValue, String label) {
		this.value = intValue;
		this.label = label;
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	public AccessoryState3 opposite() {
		// Only RED and GREEN swap; NONE and BOTH map to themselves.
		return this == RED ? GREEN : this == GREEN ? RED : this;
	}

	public boolean isBoth() {
		return this == BOTH;
	}

	public boolean isGreen() {
		return this == GREEN;
	}

	public boolean isRed() {
		return this == RED;
	}

	/**
	 * Unlike isValid, BOTH is not counted here; only a single colour is lit.
	 */
	public boolean isLit() {
		return this == RED || this == GREEN;
	}

	@Override
	public AccessoryState3 forValue(int intValue) {
		return AccessoryState3.fromValue(intValue);
	}

	@Override
	public ItemType getType() {
		return ItemType.UNKNOWN;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public boolean matches(StateValue other) {
		return this == other;
	}

	@Override
	public boolean isValid() {
		return this != NONE;
	}

	@Override
	public String toString() {
		return label;
	}
}
