/*
 * Lane kind enum with a single NONE constant. Each label is translated once when the enum loads.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum LaneType implements ValueEnum<LaneType> {

	NONE (0x0,"lane.none");
	
	private final int value;
	private final String label;
	
	private static final EnumValueMap<LaneType> lookup = EnumValueMap.of(values());
		
	private LaneType(int value, String labelKey) {

		this.value = value;
		this.label = Messages.translate(labelKey);
	}

	@Override
	public LaneType forValue(int value) {
		// Values missing from the lookup map fall back to NONE.
		return lookup.getOrDefault(value, NONE);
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
