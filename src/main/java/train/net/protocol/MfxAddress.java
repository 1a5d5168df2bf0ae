/*
 * MFX address types with a fixed 126 channels, differing only in the feature value that is passed
 * as the step flag.
 */
package train.net.protocol;

public final class MfxAddress extends Address {

	public static final MfxAddress DEFAULT_ADDRESS = new MfxAddress(32);

	private MfxAddress(int features) {
		super(65535, 126, features, true);
	}

	public static MfxAddress of(int features) {
		// getFlag returns the feature value, so of(32) reuses DEFAULT_ADDRESS and any other value
		// creates a new instance.
		if (features == DEFAULT_ADDRESS.getFlag()) {
			return DEFAULT_ADDRESS;
		}
		return new MfxAddress(features);
	}

	@Override
	public AddressSkipMode getSkipMode() {
		return AddressSkipMode.FIRST_LAST;
	}

	@Override
	public String getName() {
		return "MFX";
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.MFX;
	}

	@Override
	public String toString() {
		return "M\u00e4rklin MFX (126)";
	}
}
