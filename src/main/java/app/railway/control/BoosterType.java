/*
 * Maps integer codes to booster values through a lookup table built from all constants, and
 * translates each constant's message key into its display label once, when the enum loads.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum BoosterType implements ValueEnum<BoosterType> {

	NONE(0, "booster.none");

	private final static EnumValueMap<BoosterType> LOOKUP = EnumValueMap.of(values());

	private final int code;
	private final String label;

	private BoosterType(int code, String msgKey) {
		this.code = code;
		this.label = Messages.translate(msgKey);
	}

	@Override
	public BoosterType forValue(int code) {
		// Any code not in the lookup, for example 7, yields NONE rather than null.
		return LOOKUP.getOrDefault(code,NONE);
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

}
