/*
 * Single-constant car category that holds an integer code and a translated label, with a code
 * lookup shared by all constants.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum CarCategory implements ValueEnum<CarCategory> {
	NONE(0, "car.none");

	private static final EnumValueMap<CarCategory> LOOKUP = EnumValueMap.of(values());

	private final int value;
	private final String label;

	CarCategory(int code, String label) {
		this.value = code;
		this.label = Messages.translate(label);
	}

	/**
	 * Get enumeration value of integer code.
	 * 
	 * @param code
	 *            - number
	 * @return enumeration value.
	 */
	@Override
	public CarCategory forValue(int code) {
		// An unknown code returns the receiver itself, and since NONE is the only constant, every
		// code yields NONE.
		return LOOKUP.getOrDefault(code, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
