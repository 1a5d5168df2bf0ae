/*
 * Kinds of command station. Each has a display label, which toString also returns, and predicates
 * sort them into groups.
 */
package app.brivomex;

public enum CommandStationType {
	UNKNOWN("???"),
	DIGITRAX("Digitrax"),
	INTELLIBOX("Intellibox"),
	Z21("Z21"),
	DR5000("DR5000"),
	HDL("Karel Peeters");
	
	private final String label;
	
	private CommandStationType(String label) {
		this.label = label;
	}
	
	/**
	 * Only INTELLIBOX, Z21 and DR5000 return true; all other values reach the default branch.
	 */
	public boolean isExtended() {
		switch (this) {
		case INTELLIBOX:
		case Z21:
		case DR5000:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isIntellibox() {
		return this == INTELLIBOX;
	}
		
	public boolean isKnown() {
		return this != UNKNOWN;
	}
	
	/**
	 * INTELLIBOX belongs to this family and to the extended group; Z21 and DR5000 are only
	 * extended.
	 */
	public boolean isDigitraxFamily() {
		switch (this) {
		case DIGITRAX:
		case INTELLIBOX:
		case HDL:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public String toString() {
	    return label;
	}
	
	public String getLabel() {
		return label;
	}
}
