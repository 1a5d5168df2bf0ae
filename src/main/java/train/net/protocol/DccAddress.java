/*
 * Fixed set of DCC address types, each a shared constant selected by its channel count; any other
 * count maps to the broadcast type.
 */
package train.net.protocol;

/**
 * The predefined DCC address types.
 */
public final class DccAddress extends Address {

	public static final DccAddress SHORT_ADDRESS = new DccAddress(127, 14, 13);
	public static final DccAddress LONG_ADDRESS = new DccAddress(10239, 27, 13);
	public static final DccAddress BROADCAST_ADDRESS = new DccAddress(10239, 28, 29);
	public static final DccAddress MAX_ADDRESS = new DccAddress(10239, 126, 128);
	/**
	 * The address type used for unknown numbers
	 */
	public static final DccAddress DEFAULT_ADDRESS = BROADCAST_ADDRESS;

	private DccAddress(int num, int ch, int bf) {
		super(num, ch, bf, true);
	}

	/**
	 * Maps a count to its constant, e.g. 27 gives LONG_ADDRESS and 126 gives MAX_ADDRESS; any
	 * other value, such as 128, falls to DEFAULT_ADDRESS, which is BROADCAST_ADDRESS.
	 */
	public static final DccAddress fromNumber(int num) {
		switch (num) {
			case 14:
				return SHORT_ADDRESS;
			case 27:
				return LONG_ADDRESS;
			case 28:
				return BROADCAST_ADDRESS;
			case 126:
				return MAX_ADDRESS;
		}
		return DEFAULT_ADDRESS;
	}

	@Override
	public AddressSkipMode getSkipMode() {
		return AddressSkipMode.SKIP_FIRST;
	}

	@Override
	public String getName() {
		return "DCC (" + getNumber() + ")";
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.DCC;
	}
}
