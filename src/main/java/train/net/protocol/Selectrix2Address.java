/*
 * Selectrix 2 address types: a 127-channel and a 31-channel constant sharing a 16383 address limit
 * and step flag 33, which getSteps returns unchanged under NORMAL skip mode.
 */
package train.net.protocol;

public final class Selectrix2Address extends Address {

	public static final Selectrix2Address SHORT_ADDRESS = new Selectrix2Address(127);
	public static final Selectrix2Address LONG_ADDRESS = new Selectrix2Address(31);
	public static final Selectrix2Address MAX_ADDRESS = SHORT_ADDRESS;

	private Selectrix2Address(int chCount) {
		super(16383, chCount, 33, true);
	}

	public static final Selectrix2Address of(int numAddr) {
		// Only 127 and 31 are recognised; any other value returns MAX_ADDRESS, which is the
		// 127-channel SHORT_ADDRESS.
		switch (numAddr) {
		case 127:
			return SHORT_ADDRESS;
		case 31:
			return LONG_ADDRESS;
		}
		return MAX_ADDRESS;
	}

	@Override
	public String getName() {
		return "Selectrix 2 (" + getNumber() + ")";
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.SELECTRIX2;
	}
}
