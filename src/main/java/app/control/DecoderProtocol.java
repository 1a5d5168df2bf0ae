/*
 * Decoder protocols, each with an integer code and a display label, and a lookup from code back to
 * constant built from every constant.
 */
package app.control;

import app.util.EnumValueMap;
import app.util.NamedValue;

public enum DecoderProtocol implements NamedValue<DecoderProtocol> {
	NONE(0, "-"), 
	DCC(1, "DCC"),
	MOTOROLA(2, "Motorola"),
	MFX(3, "MFX"),
	SELECTRIX(4, "Selectrix");
	
	private static final EnumValueMap<DecoderProtocol> lookup = EnumValueMap.of(values());
	
	private final int value;
	private final String label;
	
	private DecoderProtocol(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	public static final DecoderProtocol fromValue(int value) {
		return lookup.getOrDefault(value, NONE);
	}
	
	@Override
	public DecoderProtocol forValue(int value) {
		return lookup.getOrDefault(value, this);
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
