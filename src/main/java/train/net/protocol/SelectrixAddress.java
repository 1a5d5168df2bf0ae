/*
 * Selectrix address types: four shared constants cover each combination of the SUSI and AD flags,
 * all with the same limits. The of method picks the matching constant, so no new instances are
 * ever created.
 */
package train.net.protocol;

public final class SelectrixAddress extends Address {

	public static final SelectrixAddress PLAIN = new SelectrixAddress(false, false);
	public static final SelectrixAddress AD_ONLY = new SelectrixAddress(false, true);
	public static final SelectrixAddress SUSI_ONLY = new SelectrixAddress(true, false);
	public static final SelectrixAddress AD_SUSI = new SelectrixAddress(true, true);

	private final boolean susi;
	private final boolean ad;

	private SelectrixAddress(boolean susi, boolean ad) {
		super(111, 31, 2, true);
		this.susi = susi;
		this.ad = ad;
	}

	/**
	 * The SUSI flag is checked first, then AD, e.g. of(true, false) returns SUSI_ONLY.
	 */
	public static final SelectrixAddress of(boolean susi, boolean ad) {
		if (susi) {
			return ad ? AD_SUSI : SUSI_ONLY;
		}
		return ad ? AD_ONLY : PLAIN;
	}

	@Override
	public int getSteps() {
		return 8;
	}

	@Override
	public String getName() {
		if (isAd()) {
			return isSusi() ? "Selectrix AD (SUSI)" : "Selectrix AD";
		}
		return isSusi() ? "Selectrix (SUSI)" : "Selectrix ";
	}

	public boolean isAd() {
		return ad;
	}

	public boolean isSusi() {
		return susi;
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.SELECTRIX;
	}
}
