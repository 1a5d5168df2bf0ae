package app.railway.control;

import app.util.Messages;

/**
 * Whether a train on a train route may change its direction: as its train type says
 * (DEPENDENT, the default), always, or never.
 */
public enum DirectionChange {
	DEPENDENT, ALLOWED, NOT_ALLOWED;

	private final String label;

	private DirectionChange() {
		this.label = Messages.translate("direction.change." + name().toLowerCase());
	}

	@Override
	public String toString() {
		return label;
	}
}
