package accessory;

/**
 * Fit state.
 *
 */
public enum FitState {
	/**
	 * Value was not set
	 */
	UNKNOWN,
	/**
	 * Fits
	 */
	FITS,
	/**
	 * Too large
	 */
	TOO_LARGE;

	/**
	 * Test if too large
	 * @return true if too large, false otherwise
	 */
	public boolean isTooLarge() {
		// UNKNOWN answers false here and in fits().
		return this == TOO_LARGE;
	}

	/**
	 * Test if it fits
	 * @return true if it fits, false otherwise
	 */
	public boolean fits() {
		return this == FITS;
	}
}
