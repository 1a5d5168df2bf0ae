/*
 * Track flags valued 0 to 3, each with a label translated once when the constant is created.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum TrackFlag implements ValueEnum<TrackFlag> {

	ELECTRIFIED(0, "block.electrified"),

	RACK(1, "track.rack"),

	AUTO_SIGNALS(2, "block.signals.auto"),

	NO_DIR_CHANGE(3, "block.direction.change.forbidden");

	private static final EnumValueMap<TrackFlag> LOOKUP = EnumValueMap.of(
		values());

	private final int value;
	private final String label;

	private TrackFlag(int value, String key) {
		this.value = value;
		this.label = Messages.translate(key);
	}

	@Override
	public TrackFlag forValue(int val) {
		// Looks the value up among all the constants and returns the receiver when nothing
		// matches, so RACK.forValue(9) is RACK.
		return LOOKUP.getOrDefault(val, this);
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
