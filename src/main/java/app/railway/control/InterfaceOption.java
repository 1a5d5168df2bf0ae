/*
 * Interface options, each with an integer value and a label translated once when the constant is
 * created. forValue looks the value up in a map built from all the constants and returns
 * STOP_ON_DISCONNECT for unknown values.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * Option of a control interface, with its value and translated label.
 */
public enum InterfaceOption implements ValueEnum<InterfaceOption> {
        STOP_ON_DISCONNECT(0, "interface.disconnect.stop"),

        INIT_VEHICLES(0x08, "interface.vehicles.init"),

        INIT_ACCESSORIES(0x10, "interface.accessories.init");

    private static final EnumValueMap<InterfaceOption> LOOKUP = EnumValueMap.of(
		values());

    private final int value;
	private final String label;

	private InterfaceOption(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    @Override
    public InterfaceOption forValue(int val) {
        // The receiver does not affect the result: forValue(0x10) gives INIT_ACCESSORIES and
        // forValue(4) gives STOP_ON_DISCONNECT.
        return LOOKUP.getOrDefault(val, STOP_ON_DISCONNECT);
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
