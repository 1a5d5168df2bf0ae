package app.railway.control;

/**
 * Position of a platform within a lane.
 * 
 * 
 */
public final class Platform2 {

	/**
	 * Factory.
	 * 
	 * @param start
	 *            track start relative to whole lane
	 * @param length
	 *            track length
	 * @return platform reference in a lane
	 */
	public static Platform2 of(float start, float length) {
		// A NaN center stands for the middle.
		return of(start, length, Float.NaN);
	}

	/**
	 * A negative center is measured from the end, NaN means the middle.
	 * 
	 * @param start
	 *            the start of the platform
	 * @param length
	 *            the length
	 * @param center
	 *            the center
	 * @return platform reference
	 */
	public static Platform2 of(float start, float length, float center) {
		return new Platform2(start, length, center);
	}

	private final float start, length, center;

	private Platform2(float start, float length, float center) {
		this.start = start;
		this.length = length;
		this.center = center;
	}

	/**
	 * @return center or NaN
	 */
	public float getCenter() {
		return center;
	}

	/**
	 * @return the end of the track on the lane
	 */
	public float getEnd() {
		return start + length;
	}

	/**
	 * @return the effective length
	 */
	public float getLength() {
		return length;
	}

	/**
	 * Get center or middle.
	 * 
	 * 
	 * @return center 
	 */
	public float getCenterOrMiddle() 
	{
		// Results are offsets within the platform. NaN gives half the length, so 5 for length 10,
		// and a negative center counts back from the end, so -2 gives 8.
		if (Float.isNaN(center)) 
		{
			return this.length * 0.5f;
		}
		return center < 0 ? center + length : center;
	}

	/**
	 * @return start
	 */
	public float getStart() {
		return start;
	}

	// ------------ object services ----------------

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Platform2 other = (Platform2) obj;
		// NaN never equals itself, so two NaN centers are compared explicitly and count as equal.
		return start == other.start && length == other.length
				&& (Float.isNaN(center) ? Float.isNaN(other.center) : center == other.center);
	}

	/**
	 * @return <code>true</code> if non-zero length block
	 */
	public boolean hasLength() {
		return length > 0;
	}

	@Override
	public int hashCode() {
		int result = 31 + Float.floatToIntBits(this.start);
		result = 31 * result + Float.floatToIntBits(this.length);
		// floatToIntBits maps every NaN to one value, so NaN centers hash alike.
		return 31 * result + Float.floatToIntBits(this.center);
	}

	@Override
	public String toString() 
	{
		return "Platform start=" + start + ", length=" + length + (Float.isNaN(center) ? ", center middle" : (", center=" + center));
	}
}
