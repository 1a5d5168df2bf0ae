/*
 * MCC address types with shared constants for 15 and 30 channels; other channel counts get fresh
 * instances, and isEnabled returns false for all of them.
 */
package train.net.protocol;

public final class MccAddress extends Address {

	public static final MccAddress SHORT_ADDRESS = new MccAddress(15);
	public static final MccAddress LONG_ADDRESS = new MccAddress(30);

	private MccAddress(int chCount) {
		super(4095, chCount, 8, true);
	}

	public static MccAddress of(int numAddr) {
		// Known counts reuse the constants, so of(15) == SHORT_ADDRESS, while of(20) creates a new
		// address.
		if (numAddr == SHORT_ADDRESS.getNumber()) {
			return SHORT_ADDRESS;
		} else if (numAddr == LONG_ADDRESS.getNumber()) {
			return LONG_ADDRESS;
		}
		return new MccAddress(numAddr);
	}

	@Override
	public String getName() {
		return "MCC (" + getNumber() + ")";
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.MCC;
	}
}
