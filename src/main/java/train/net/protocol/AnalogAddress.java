package train.net.protocol;

/**
 * The single address type of the analog protocol.
 */
public final class AnalogAddress extends Address {

	/**
	 * Number 63 and flag 2 with NORMAL skip mode, so getSteps returns 2.
	 */
	public static final Address DEFAULT_ADDRESS = new AnalogAddress (63, 2);

	private AnalogAddress(int chCount, int bf) {
		super(0, chCount, bf, false);
	}

	/**
	 * @param numAddr ignored
	 * @param numFlag ignored
	 * @return each time the {@link #DEFAULT_ADDRESS}
	 */
	public static Address of(int numAddr, int numFlag) {
		return DEFAULT_ADDRESS;
	}

	@Override
	public String getName() {
		return getProtocol().getLabel();
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.ANALOG;
	}
}
