package app.railway.control;

import app.util.Messages;

/**
 * Codes are not unique (several protocols share 16), so a code alone cannot identify a protocol.
 * UNKNOWN has no vendor.
 */
public enum DecoderProtocol {
	UNKNOWN(0, Messages.translate("unknown"), null), M7687(16, "7687", "Märklin"), TT_DEC(16, "TT-DEC", "Littfinski Daten Technik (LDT)"), DSD(16, "DSD", "digital-bahn.de"), HELJAN(24, "Heljan 89121", "www.heljan.dk"), F6915(100, "Fleischmann 6915", "Fleischmann"), RSLX(8, "SLX 815/819", "Rautenhaus"), DSM(8, "DSM PIC", "Stärz"), MUET(16, "Müt",
	        "Digirail"), CALNEVAN(1, "CalneVan", "Fichtelbahn"), DTC(1, "DTC", "DinaSys"), DRAAI15(4, "Draai15", "Bram de Wit");

	private final int code;
	private final String label;
	private final String vendor;

	private DecoderProtocol(int code, String label, String vendor) {
		this.code = code;
		this.label = label;
		this.vendor = vendor;
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}

	/**
	 * Check if extended addresses are available.
	 * 
	 * @return this is a simple protocol or belongs to group C.
	 */
	public boolean isExtended() {
		// True for CALNEVAN, DTC, RSLX, DSM and MUET.
		return isSimple() || isGroupC();
	}

	/**
	 * Check if simple order.
	 * 
	 * @return this is <code>CALNEVAN</code> or <code>DTC</code>.
	 */
	public boolean isSimple() {
		return (this == CALNEVAN) || (this == DTC);
	}

	/**
	 * Check protocol version group A.
	 * 
	 * @return this is <code>M7687</code>, <code>TT_DEC</code> or <code>DSD</code>.
	 */
	public boolean isGroupA() {
		// Group A is a subset of group B. DRAAI15 and UNKNOWN belong to no group.
		return (this == M7687) || (this == TT_DEC) || (this == DSD);
	}

	/**
	 * Check protocol version group B.
	 * 
	 * @return this is <code>M7687</code>, <code>TT_DEC</code>, <code>DSD</code>, <code>HELJAN</code> or <code>F6915</code>.
	 */
	public boolean isGroupB() {
		return (this == M7687) || (this == TT_DEC) || (this == DSD) || (this == HELJAN) || (this == F6915);
	}

	/**
	 * Check protocol version group C.
	 * 
	 * @return this is <code>RSLX</code>, <code>DSM</code> or <code>MUET</code>.
	 */
	public boolean isGroupC() {
		return (this == RSLX) || (this == DSM) || (this == MUET);
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}
}
