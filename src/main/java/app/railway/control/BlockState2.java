/*
 * Lists the states a block side can carry, each with a numeric code and a label translated once
 * when the enum is initialised, and resolves codes back to constants through a lookup map.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.ImmutableSet;
import app.util.Messages;

public enum BlockState2 implements ValueEnum<BlockState2> {
	CRITICAL(0, "block.critical"),
	COUPLED(1, "block.turnout.coupled");

	private static final EnumValueMap<BlockState2> LOOKUP = EnumValueMap.of(values());
	private final int code;
	private final String label;

	/**
	 * Exposes the set of every state held in the code lookup.
	 */
	public static final ImmutableSet<BlockState2> getAllValues() {
		return LOOKUP.getMap();
	}
	
	private BlockState2(final int code, final String key) {
		this.code = code;
		label = Messages.translate(key);
	}

	@Override
	public BlockState2 forValue(final int value) {
		// An unknown code returns the constant this method is called on, not null.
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
}
