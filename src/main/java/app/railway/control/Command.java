/*
 * Train commands, each with an integer code and a label translated once at construction.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum Command implements IntValued<Command> {

	NONE(0, ""),
	DIRECTION(1, "direction"),
	STOP(2, "speed.stop"),
	HALT(3, "speed.halt"),
	STEP(4, "decoder.step"),
	SPEED(5, "train.speed"),
	DISTANCE(6, "speed.distance"),

	JOIN(10, "block.train.join"),
	SPLIT(11, "block.train.split");

	private final static EnumValueMap<Command> LOOKUP = EnumValueMap.of(
			values());

	private final int value;
	private final String label;

	private Command(int value, String label) {
		this.value = value;
		this.label = Messages.translate(label);
	}

	@Override
	public Command forValue(int intValue) {
		// Unknown codes return the receiver, not NONE; NONE.forValue(7) gives NONE but
		// STOP.forValue(7) gives STOP.
		return LOOKUP.getOrDefault(intValue, this);
	}

	@Override
	public int getValue() {
		return value;
	}
}
