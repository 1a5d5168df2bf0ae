package train.net.protocol;

/**
 * Base for address types holding a max address, a number, and a flag value that also yields the
 * step count.
 */
public abstract class Address implements Comparable<Address>, ProtocolAddress {

	private final int address;

	private final int channel;

	private final int steps;

	private final boolean hasFlag;

	protected Address(int address, int channel, int steps, boolean hasFlag) {
		this.address = address;
		this.channel = channel;
		this.steps = steps;
		this.hasFlag = hasFlag;
	}

	@Override
	public int getMaxAddress() {
		return address;
	}

	/**
	 * @return number of steps for the type, one less when the first step is skipped
	 */
	@Override
	public int getSteps() {
		// Only SKIP_FIRST subtracts one; clamping at 0 keeps a flag of 0 from giving -1.
		return getSkipMode().isSkipFirst() ?
				Math.max(steps - 1, 0) : steps;
	}

	@Override
	public AddressSkipMode getSkipMode() {
		return AddressSkipMode.NORMAL;
	}

	@Override
	public final int getNumber() {
		return channel;
	}

	public abstract String getName();

	public boolean isEnabled() {
		return true;
	}

	public final boolean hasFlag() {
		return hasFlag;
	}

	/**
	 * Ascending protocol compare, then ascending number compare,
	 * then ascending name compare.
	 * @param o The other address
	 * @return compare value
	 */
	@Override
	public int compareTo(Address o) {
		int i = getProtocol().compareTo(o.getProtocol());
		if (i == 0) {
			// Difference of the numbers, e.g. 14 against 27 gives -13; only the sign matters.
			i = getNumber() - o.getNumber();
			if (i == 0) {
				i = getName().compareTo(o.getName());
			}
		}
		return i;
	}

	@Override
	public abstract Protocol getProtocol();

	@Override
	public final int getFlag() {
		return steps;
	}

	@Override
	public String toString() {
		return getName();
	}
}
