/*
 * Enumerates two StateValue constants for the absence of a state: NO with value -1 and NONE with
 * value 0 and a translated label. Both have type UNKNOWN, both report invalid, each matches only
 * itself, and only NONE answers true to isNone.
 */
package app.railway.control;

import app.util.Messages;

public enum NoState implements StateValue {
	NO(-1, ""),
	NONE(0, Messages.translate("accessory.state.none"));

	private final int value;
	private final String label;

	NoState(final int value, final String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public final boolean isNone() {
		return this == NONE;
	}

	@Override
	public final ItemType getType() {
		return ItemType.UNKNOWN;
	}

	@Override
	public final int getValue() {
		return value;
	}

	@Override
	public boolean matches(StateValue state) {
		return this == state;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	final public String toString() {
		return label;
	}
}
