/*
 * Vehicle detection kinds with integer codes and translated labels shown by toString.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum Detection implements ValueEnum<Detection> {

	DETECTED(0, "vehicle.detected"),
	RACK(1, "track.rack"),
	SYMMETRICAL(2, "vehicle.symmetrical");

	private static final EnumValueMap<Detection> lookup = EnumValueMap.of(values());

	private final int value;
	private final String label;

	private Detection(int value, String label) {
		this.value = value;
		this.label = Messages.translate(label);
	}

	@Override
	public Detection forValue(int intValue) {
		// Codes outside 0 to 2 fall back to DETECTED, whatever the receiver is.
		return lookup.getOrDefault(intValue, DETECTED);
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
