/*
 * Multi-protocol address types with a 65535 address limit and shared constants for 28 and 126
 * channels.
 */
package train.net.protocol;

public final class MultiAddress extends Address {

	public static final MultiAddress DEFAULT_ADDRESS = new MultiAddress(28, 10000);
	public static final MultiAddress BROADCAST_ADDRESS = new MultiAddress(126, 10000);
	public static final MultiAddress MAX_ADDRESS = BROADCAST_ADDRESS;

	private MultiAddress(int chCount, int bf) {
		super(65535, chCount, bf, true);
	}

	public static final Address of(int numAddr) {
		// 28 selects DEFAULT_ADDRESS; 126 and every other number, e.g. 14, give BROADCAST_ADDRESS,
		// because MAX_ADDRESS is the same object.
		switch (numAddr) {
		case 28:
			return DEFAULT_ADDRESS;
		case 126:
			return BROADCAST_ADDRESS;
		}
		return MAX_ADDRESS;
	}

	@Override
	public String getName() {
		return "Multi (" + getNumber() + ")";
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.MULTI;
	}
}
