/*
 * Address type for protocol NONE that caches the 28-channel, 16-flag combination and builds new
 * instances for any other pair.
 */
package train.net.protocol;

/**
 * The address type for protocol NONE.
 */
public class GenericAddress extends Address {

	public static final Address DEFAULT_ADDRESS = new GenericAddress (28, 16);

	private GenericAddress(int channels, int bitFlags) {
		super(9999, channels, bitFlags, true);
	}

	public static Address of(int aspects, int feature) {
		// Checks against the cached instance's number and flag, e.g. (28, 16) returns
		// DEFAULT_ADDRESS while (28, 8) builds a new object.
		if (aspects == DEFAULT_ADDRESS.getNumber() &&
				feature == DEFAULT_ADDRESS.getFlag()) {
			return DEFAULT_ADDRESS;
		}
		return new GenericAddress(aspects, feature);
	}

	@Override
	public String getName() {
		return getProtocol().getLabel();
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.NONE;
	}
}
