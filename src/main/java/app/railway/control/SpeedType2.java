/*
 * Turnout speed kinds. Each display label is translated from its message key once, when the enum
 * initializes.
 */
package app.railway.control;

import app.util.Messages;

public enum SpeedType2 {
	STANDARD("turnout.speed.type.standard"),
	FAST("turnout.speed.type.fast"),
	SLOW("turnout.speed.type.slow");

	private final String label;
	
	private SpeedType2(String labelKey) {
		this.label = Messages.translate(labelKey);
	}
	
	@Override
	public String toString() {
		return label;
	}

	public boolean isStandard() {
		return this == STANDARD;
	}
	
}
