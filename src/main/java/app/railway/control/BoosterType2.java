/*
 * A fixed set of booster kinds, each carrying a display label. Two predicates classify them: OTHER
 * is the only unknown kind, and three kinds count as digital.
 */
package app.railway.control;

import app.util.Messages;

public enum BoosterType2 {
	UCON("μCon-Booster"),
	CALNEVAN("CalneVan"),
	UHLENBROCK("Uhlenbrock Power 4/7"),
	LDT("LDT DB-4"),
	MCAN("Märklin CAN"),
	/**
	 * This label is translated once, when the enum class initializes, so a later change in what
	 * translate returns does not reach it.
	 */
	OTHER(Messages.translate("booster.type.other"));
	
	private final String label;

	private BoosterType2(String label) {
		this.label = label;
	}	

	public boolean isKnown() {
		return this != OTHER;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Only UCON, CALNEVAN and MCAN count as digital.
	 */
	public boolean isDigital() {
		return this == UCON || this == CALNEVAN || this == MCAN;
	}

}
