package train.net.protocol;

public interface ProtocolAddress {

	/**
	 * @return maximum number of addresses
	 */
	int getMaxAddress();

	/**
	 * @return number of steps for the type
	 */
	int getSteps();

	/**
	 * @return the skip mode
	 */
	AddressSkipMode getSkipMode();

	int getNumber();

	Protocol getProtocol();

	int getFlag();


	enum AddressSkipMode {

		NORMAL,
		SKIP_FIRST,
		FIRST_LAST;

		/**
		 * Shifts right unsigned and moves the lowest bit to the highest bit of the given width.
		 * @param addr The value to rotate
		 * @param bitWidth The bit width
		 * @return The rotated value
		 */
		public static long rotateLong(long addr, int bitWidth) {
			// With width 8, 5 (101) gives 130 (1000_0010); higher bits are shifted down too, so
			// addr should fit the width.
			return (addr & 1) << (bitWidth - 1) | addr >>> 1;
		}

		/**
		 * Shifts right unsigned and moves the lowest bit to the highest bit of the given width.
		 * @param addr The value to rotate
		 * @param bitWidth The bit width
		 * @return The rotated value
		 */
		public static int rotateInt(int addr, int bitWidth) {
			// bitWidth should be 1 to 32; Java masks shift distances, so 0 would put the bit at
			// position 31.
			return (addr & 1) << (bitWidth - 1) | addr >>> 1;
		}

		public boolean isFirstLast() {
			return this == FIRST_LAST;
		}

		public boolean isSkipFirst() {
			return this == SKIP_FIRST;
		}

		public boolean isNormal() {
			return this == NORMAL;
		}
	}

}
