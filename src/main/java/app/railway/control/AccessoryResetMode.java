/*
 * Enumerates two accessory reset modes. Each mode pairs an integer code with a label that is
 * translated once, when the constant is built, and forValue maps a code back to a constant through
 * a lookup shared by all constants.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum AccessoryResetMode implements ValueEnum<AccessoryResetMode> {
	SET_ALWAYS(0, "accessory.state.always"), RESET_INITIAL(1, "accessory.state.reset.initial");

	private static final EnumValueMap<AccessoryResetMode> LOOKUP = EnumValueMap.of(values());

	private final int code;
	private final String label;

	private AccessoryResetMode(int code, String label) {
		this.code = code;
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
	public AccessoryResetMode forValue(int code) {
		// A code with no matching constant, such as 5, falls back to SET_ALWAYS whichever constant
		// this is called on.
		return LOOKUP.getOrDefault(code, SET_ALWAYS);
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
