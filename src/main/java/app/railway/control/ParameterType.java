/*
 * Enumerates the kinds of value a decoder parameter can hold, each with an integer code and a
 * label translated in the constructor. forValue resolves a stored code through a lookup map built
 * once from values().
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * The kind of value of a decoder configuration parameter (ItemKey).
 */
public enum ParameterType implements ValueEnum<ParameterType> {

	DEFAULT(0, "parameter.type.default");

	/**
	 * Java initialises static fields after the enum constants, so values() already holds DEFAULT
	 * when this map is built.
	 */
	private static final EnumValueMap<ParameterType> lookup = EnumValueMap.of(values());

	private final int value;
	private final String label;

	private ParameterType(int value, String labelKey) {
		this.value = value;
		this.label = Messages.translate(labelKey);
	}

	@Override
	public ParameterType forValue(int value) {
		// Unknown values map to DEFAULT.
		return lookup.getOrDefault(value, DEFAULT);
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
