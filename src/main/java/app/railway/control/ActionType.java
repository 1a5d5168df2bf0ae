/*
 * Enumerates the kinds of control action, each with a fixed integer code and a translated display
 * label. The codes are not contiguous (7 is followed by 11, then 20, 30 and 100), so lookups go
 * through a value map rather than ordinal positions.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum ActionType implements IntValued<ActionType> {

	TURNOUT_STATE(1, "state.turnout"),
	SIGNAL_STATE(2, "state.signal"),
	DECOUPLER_STATE(3, "state.decoupler"),
	RELAY_STATE(4, "state.relay"),
	LIGHT_STATE(5, "state.light"),
	SOUND_STATE(6, "state.sound"),
	CROSSING_STATE(7, "state.crossing"),
	INTERSECTION_STATE(11, "state.intersection"),
	TRAIN_FUNCTION(20, "function.train"),
	LOCOMOTIVE_FUNCTION(21, "function.locomotive"),
	WAGON_FUNCTION(22, "function.wagon"),
	CAR_FUNCTION(23, "function.car"),
	TRAIN_ROUTE(30, "route.train"),
	CAR_ROUTE(31, "route.car"),
	TRAIN_SHUNT(40, "shunt.train"),
	LOCOMOTIVE_SHUNT(41, "shunt.locomotive"),
	WAGON_SHUNT(42, "shunt.wagon"),
	CAR_SHUNT(43, "shunt.car"),
	BLOCK_ACTIVE(50, "active.block"),
	LANE_ACTIVE(51, "active.lane"),
	LANE_SPEED(61, "speed.lane"),
	TRAIN_PERMISSION(70, "permission.train"),
	CAR_PERMISSION(73, "permission.car"),
	SYSTEM(100, "system");

	/**
	 * Built once from every constant, so both fromValue and forValue resolve codes through this
	 * map.
	 */
	private static final EnumValueMap<ActionType> lookup = EnumValueMap.of(values());

	private final int value;
	private final String label;

	private ActionType(final int value, final String label) {
		this.value = value;
		// The label is translated once per constant as it is created, from the "action.type."
		// prefix plus the short key. toString then returns that stored text.
		this.label = Messages.translate("action.type." + label);
	}

	public static ActionType fromValue(final ItemType type) {
		// Uses the item type's integer code as the key. An unknown code falls back to
		// TURNOUT_STATE instead of null.
		return lookup.getOrDefault(type.getValue(), TURNOUT_STATE);
	}

	@Override
	public ActionType forValue(final int value) {
		// An unknown code returns the receiver itself, so the result is never null.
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
