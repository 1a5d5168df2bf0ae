/*
 * Single shared FMZ address type with fixed limits; getInstance and INSTANCE give the same object.
 */
package train.net.protocol;

/**
 * The single address type of the FMZ protocol.
 */
public final class FmzAddress extends Address {

	public static final FmzAddress INSTANCE = new FmzAddress();

	private FmzAddress() {
		super(119, 15, 5, false);
	}

	public static Address getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return "FMZ";
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.FMZ;
	}

	@Override
	public String toString() {
		// Display text differs from getName, which returns just "FMZ".
		return "Fleischmann FMZ";
	}

}
