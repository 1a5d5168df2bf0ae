/*
 * Enumerates content states: numbered steps D0 to D13 plus the OFF (-1) and ALL (-2) sentinels,
 * looked up by integer through a shared EnumValueMap that falls back to ALL for unknown values.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum ContentState implements IntValued<ContentState> {
	// No state
	OFF(-1, Messages.translate("accessory.state.none")),
	D0(0), D1(1), D2(2), D3(3), D4(4), D5(5), D6(6), D7(7), D8(8), D9(9),
	D10(10), D11(11), D12(12), D13(13),
	// All states
	ALL(-2, Messages.translate("accessory.state.all"));

	private static final EnumValueMap<ContentState> VALUES = EnumValueMap.of(values());

	private final int value;
	private final String label;

	ContentState(final int value) {
		this.value = value;
		// Numbered labels show the value and ten times it, e.g. D3 prints as "3 = 30".
		this.label = value + " = " + (value * 10);
	}

	ContentState(final int value, final String label) {
		this.value = value;
		this.label = label;
	}

	final static public ContentState fromValue(final int value) {
		// Any value without a constant, such as 14 or -3, maps to ALL rather than to null.
		return VALUES.getOrDefault(value, ALL);
	}

	@Override
	final public ContentState forValue(int value) {
		return VALUES.getOrDefault(value, ALL);
	}

	@Override
	final public int getValue() {
		return value;
	}

	@Override
	final public String toString() {
		return label;
	}

	final public boolean isNumbered() {
		// True for D0 to D13; the test allows up to 31, but no constant above 13 exists, and OFF
		// and ALL fail on their negative values.
		return value >= 0 && value < 32;
	}
}
