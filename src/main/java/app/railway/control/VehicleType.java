package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * The entity type enumeration for rolling stock.
 */
public enum VehicleType implements Named, IntValued<VehicleType> {
	UNKNOWN(0),
	LOCOMOTIVE(1),
	WAGON(2),
	CAR(3),
	;
	/** The enum value map. */
	private static final EnumValueMap<VehicleType> BY_VALUE = EnumValueMap.of(values());
	
	/** The numeric value. */
	private final int value;

	/** @param value the numeric value */
	VehicleType(int value) {
		this.value = value;
	}
	
	@Override
	public VehicleType forValue(int value) {
		// An unknown value returns the receiver, not UNKNOWN.
		return BY_VALUE.getOrDefault(value, this);
	}

	@Override
	public int getValue() {
		return value;
	}
	@Override
	public boolean isValid() {
		// Only UNKNOWN is invalid.
		return this != UNKNOWN;
	}
}
