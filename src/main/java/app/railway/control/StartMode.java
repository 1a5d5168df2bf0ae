/*
 * Integer-coded start mode for a train route, with values 0 to 2 looked up through an
 * EnumValueMap.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * Start mode for train route.
 *
 */
public enum StartMode implements IntValued<StartMode> {

	DEFAULT(0), START(1), END(2);

	private static final EnumValueMap<StartMode> lookup = EnumValueMap.of(StartMode.values());

	private final int value;

	private StartMode(int value) {
		this.value = value;
	}

	public boolean isStart() {
		return this == START;
	}

	@Override
	public StartMode forValue(int value) {
		// An unknown value falls back to the receiver, so START.forValue(7) returns START.
		return lookup.getOrDefault(value, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isDefault() {
		return this == DEFAULT;
	}
}
