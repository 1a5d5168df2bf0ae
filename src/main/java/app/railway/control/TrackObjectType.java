/*
 * Enumerates the kinds of track objects, each with an integer code and a label translated when the
 * enum is initialised. Codes are sparse, and forValue maps any code without a constant back to
 * UNKNOWN.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum TrackObjectType implements IntValued<TrackObjectType> {
	UNKNOWN(0, ""),
	INTERFACE(1, "interface"),
	FEEDBACK(2, "feedback"),
	ACCESSORY(3, "accessory"),
	TRACK_ROUTE(4, "track.route"),

	BOOSTER(6, "Booster"),
	ACTION(8, "Action"),
	TRAIN(10, "train"),
	LOCOMOTIVE(11, "locomotive"),
	WAGON(12, "wagon"),
	TRAIN_TYPE(13, "train.type"),
	TRAIN_ROUTE(14, "train.route"),
	BLOCK(16, "block"),
	STATION(17, "station"),

	CAR(20, "car"),
	CAR_ROUTE(24, "car.route"),
	LANE(25, "lane"),
	INTERSECTION(26, "intersection");

	private static final EnumValueMap<TrackObjectType> VALUES = EnumValueMap.of(values());

	private final int code;
	private final String label;

	TrackObjectType(final int code, final String label) {
		this.code = code;
		this.label = Messages.translate(label);
	}

	@Override
	public TrackObjectType forValue(int value) {
		// Codes with no constant, such as 5 or 7, and any value out of range give UNKNOWN.
		return VALUES.getOrDefault(value, UNKNOWN);
	}

	@Override
	final public int getValue() {
		return code;
	}

	@Override
	final public String toString() {
		return label;
	}

	final public boolean isKnown() {
		// True for every constant except UNKNOWN, including those reached through forValue.
		return this != UNKNOWN;
	}
}
