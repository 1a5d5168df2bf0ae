/*
 * Rolling-stock events with integer values and translated labels.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * Represents event that may happen with rolling stock
 * 
 *
 */
public enum VehicleEvent implements ValueEnum<VehicleEvent> {

	DETECTED(0, "vehicle.detected"),

	CONTROL(1, "wagon.control");

	private final int value;
	private final String label;

	private static final EnumValueMap<VehicleEvent> LOOKUP = EnumValueMap.of(values());

	private VehicleEvent(int value, String key) {
		this.value = value;
		this.label = Messages.translate(key);
	}

	@Override
	public VehicleEvent forValue(int val) {
		// Unknown values map to DETECTED, so forValue(5) returns DETECTED whichever constant it is
		// called on.
		return LOOKUP.getOrDefault(val, DETECTED);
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
