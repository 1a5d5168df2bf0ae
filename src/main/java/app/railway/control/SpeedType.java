package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * A speed type with a display label.
 * 
 */
public enum SpeedType implements IntValued<SpeedType> {

	NONE(0, "-"),
	/**
	 * The labels are fixed display strings and are not translated.
	 */
	RAILSPEED(1, "μCon-RAILspeed"),
	TRAINSPEED(2, "LoDi-TrainSpeed");

	private static final EnumValueMap<SpeedType> LOOKUP = EnumValueMap.of(values());

	private final int code;
	private final String label;

	private SpeedType(int code, String label) {
		this.code = code;
		this.label = label;
	}

	/**
	 * Returns the speed type with the given value, or this one if there is
	 * none.
	 * 
	 * @param value
	 *            value to look for
	 * @return the speed type
	 */
	@Override
	public SpeedType forValue(int value) {
		// An unknown value returns the receiver, not NONE. RAILSPEED.forValue(9) is RAILSPEED.
		return LOOKUP.getOrDefault(value, this);
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

	public String getLabel() {
		return label;
	}
}
