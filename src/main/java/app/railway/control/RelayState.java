/*
 * Active or inactive relay marker. of maps true to ACTIVE, and each label is translated from a key
 * built from the lower-cased constant name.
 */
package app.railway.control;

import app.util.Messages;

/**
 * The signal relay states.
 */
public enum RelayState implements LayoutMarker {
	INACTIVE, ACTIVE;

	public static RelayState of(boolean state) {
		return state ? ACTIVE : INACTIVE;
	}

	private final String label;

	private RelayState() {
		this.label = Messages.translate("relay.state." + name().toLowerCase());
	}

	public boolean isActive() {
		return this == ACTIVE;
	}

	@Override
	public String toString() {
		return label;
	}
}
