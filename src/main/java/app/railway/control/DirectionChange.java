/*
 * Route setting for whether a train may reverse, with a label translated once for each constant.
 */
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
		// The key uses the lower-case constant name: NOT_ALLOWED looks up
		// direction.change.not_allowed.
		this.label = Messages.translate("direction.change." + name().toLowerCase());
	}

	/**
	 * Whether a train may change its direction on its route: DEPENDENT follows the train, which
	 * may when it can be driven from both sides (as RouteFinder's isReversible).
	 */
	public boolean supports(Segment train) {
		switch (this) {
			case ALLOWED:
				return true;
			case NOT_ALLOWED:
				return false;
			default:
				// DEPENDENT defers to the segment's side, so a null train fails only in this case.
				return train.getSide().isBoth();
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
