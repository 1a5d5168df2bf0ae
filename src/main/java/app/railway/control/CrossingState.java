/*
 * Crossing states that implement StateValue, each with an integer code and a translated label. ALL
 * carries a negative code, and NONE marks an absent state.
 */
package app.railway.control;

import app.util.Messages;

public enum CrossingState implements StateValue {
	NONE(0, Messages.translate("accessory.state.none")), OPEN(1, Messages.translate("crossing.state.open")), CLOSED(2, Messages.translate("crossing.state.closed")), ALL(-2, Messages.translate("accessory.state.all"));

	/**
	 * Only OPEN and CLOSED are decoded, so any other code, including ALL's -2, comes back as NONE.
	 */
	public static CrossingState fromCode(int code) {
		if (OPEN.getValue() == code) {
			return OPEN;
		} else if (CLOSED.getValue() == code) {
			return CLOSED;
		}
		return NONE;
	}

	private final int code;
	private final String label;

	private CrossingState(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public boolean isOpen() {
		return this == OPEN;
	}

	public boolean isAll() {
		return this == ALL;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}

	// StateValue.

	@Override
	public ItemType getType() {
		return ItemType.CROSSING;
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public boolean isValid() {
		// ALL also counts as valid, because only NONE is excluded.
		return this != NONE;
	}

	@Override
	public boolean matches(StateValue other) {
		// Matching is by identity, so ALL matches only itself.
		return this == other;
	}

	// Object.

	@Override
	public String toString() {
		return label;
	}
}
