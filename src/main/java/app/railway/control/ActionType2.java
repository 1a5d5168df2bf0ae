/*
 * Maps integer codes to action values through a lookup table built from all constants, and
 * translates each constant's message key into its display label once, when the enum loads.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum ActionType2 implements ValueEnum<ActionType2> {

	NONE(0, "action.none");

	private final static EnumValueMap<ActionType2> LOOKUP = EnumValueMap.of(values());

	private final int code;
	private final String label;

	private ActionType2(int code, String msgKey) {
		this.code = code;
		this.label = Messages.translate(msgKey);
	}

	@Override
	public ActionType2 forValue(int code) {
		// Any code not in the lookup, for example 5, yields NONE rather than null.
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
