package app.cache;

/**
 * A key that limits the image size to some bounds. The objects are {@linkplain Comparable}, providing an
 * area-based sorting order, usable in detecting whether an old image can be reused; if both dimensions are
 * unlimited, the object is treated as maximum.
 */
public final class SizeLimit implements Comparable<SizeLimit> {

	/**
	 * Indicates a specifically handled unlimited value.
	 */
	public static SizeLimit NONE = new SizeLimit(Integer.MAX_VALUE,Integer.MAX_VALUE);

	/**
	 * Obtains an instance that constrains the image to fit within this size.
	 *
	 * @param width restriction on horizontal size
	 * @param height restriction on vertical size
	 * @return {@link #NONE} for two maximum values, otherwise a new instance
	 */
	public static SizeLimit of(final int width, final int height) {
		// Both maxima map to the shared NONE, because isUnlimited recognizes it by identity only.
		return (width == Integer.MAX_VALUE && height == Integer.MAX_VALUE) ? NONE : new SizeLimit(width,height);
	}

	private static String formatDimension(int value) {
		return (value == Integer.MAX_VALUE) ? "none" : Integer.toString(value);
	}

	private final int width, height;

	private SizeLimit(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Compares the areas of the restricted dimensions. Unlimited cases are resolved before comparing areas.
	 *
	 * @param other the limit for comparison
	 * @return resulting order
	 */
	@Override
	public int compareTo(final SizeLimit other) {
		int result;
		// Distinct instances with the same width and height compare equal.
		if (this == other || this.sameSize(other))
			result = 0;
		else if (isUnlimited())
			result = +1;
		else if (other.isUnlimited())
			result = -1;
		else {
			// For example, 100x50 (5000) against 70x70 (4900) gives +1. Different shapes of equal
			// area, such as 50x200 and 100x100, give 0 even though equals is false.
			final long a1 = (long) width * height, a2 = (long) other.width * other.height;
			result = (a1 == a2) ? 0 : (a1 < a2) ? -1 : +1;
		}
		return result;
	}

	/**
	 * Indicates whether two instances have the same width and height.
	 *
	 * @param other the limit for comparison
	 * @return {@code true} for the same dimensions
	 */
	public boolean sameSize(final SizeLimit other) {
		return width == other.width && height == other.height;
	}

	/**
	 * Indicates whether the compared objects are identical or possess the same dimensions.
	 *
	 * @param o the limit for comparison
	 * @return the same linear restrictions
	 */
	@Override
	public boolean equals(final Object o) {
		// The class must match exactly; then the dimensions decide, not identity.
		return this == o ? true : o != null && SizeLimit.class == o.getClass() && sameSize((SizeLimit) o);
	}

	/**
	 * @apiNote consistent with equality
	 *
	 * @return the bit-mixed identification
	 */
	@Override
	public int hashCode() {
		// Equal sizes give equal hashes. Swapped sizes collide: 3x5 and 5x3 both give 6.
		return width ^ height;
	}

	/**
	 * @return the description apt to logging and debugging
	 */
	@Override
	public String toString() {
		return "Limit width=" + formatDimension(width) + ", height=" + formatDimension(height);
	}

	/**
	 * Indicates whether this is the unlimited instance {@link #NONE}.
	 *
	 * @return {@code true} for no limit
	 */
	public boolean isUnlimited() { return this == NONE; }

} // end of SizeLimit
