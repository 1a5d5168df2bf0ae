/*
 * Enumerates lane types, each with an integer code, a translated label and the car speed used when
 * nothing else sets one. forValue resolves stored codes through a lookup built from values() and
 * falls back to NONE, and allows decides which cars may use a lane of the type.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * The type of a lane (LaneProperty/SegmentProperty TYPE): the default speed of its cars when
 * neither the lane nor its side sets one, and the car types it takes.
 */
public enum SegmentType implements ValueEnum<SegmentType> {

	/**
	 * A plain lane: every car type, 50 km/h.
	 */
	NONE(0x0, "lane.type.none", 50.0F);

	/**
	 * Built after the constants exist, as Java initialises enum statics after them.
	 */
	private static final EnumValueMap<SegmentType> lookup = EnumValueMap.of(values());

	private final int value;
	private final String label;
	private final float defaultSpeed;

	private SegmentType(int value, String labelKey, float defaultSpeed) {
		this.value = value;
		this.label = Messages.translate(labelKey);
		this.defaultSpeed = defaultSpeed;
	}

	public float getDefaultSpeed() {
		return defaultSpeed;
	}

	/**
	 * Whether cars of the type may use lanes of this type.
	 */
	public boolean allows(CarType2 type) {
		// Decided by the lane type alone: the car type is never read, so NONE admits every car and
		// any other constant would admit none.
		return this == NONE;
	}

	@Override
	public SegmentType forValue(int value) {
		// An unknown code such as 5 resolves to NONE.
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
