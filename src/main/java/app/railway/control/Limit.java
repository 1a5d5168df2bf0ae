package app.railway.control;

/**
 * <p>A speed limit that contains the signal quality and the value.</p>
 *
 */
public final class Limit {
	/**
	 * The quality of the signal.
	 */
	private final Severity quality;
	/** The speed limit value. */
	private final float value;
	/**
	 * Constructor.
	 * @param quality the quality of the signal
	 * @param value the speed limit value
	 */
	public Limit(Severity quality, float value) {
		this.quality = quality;
		this.value = value;
	}
	
	/**
	 * Factory method.
	 * @param quality the quality of the signal
	 * @param value the speed limit value.
	 * @return the limit
	 *  
	 */
	public static Limit of(Severity quality, float value) {
		return new Limit(quality, value);
	}
	/**
	 * Retrieve the quality of the signal.
	 * @return the quality of the signal
	 */
	public Severity getQuality() {
		return quality;
	}
	/**
	 * @return the limit value.
	 */
	public float getValue() {
		return value;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Limit.class != obj.getClass()) {
			return false;
		}
		Limit va = (Limit)obj;
		// Quality is compared by identity and the value with float `==`, so a NaN limit never
		// equals another object.
		return quality == va.quality && value == va.value;
	}
	@Override
	public int hashCode() {
		// Quality must not be null, since its hash is taken.
		return quality.hashCode() ^ Float.floatToIntBits(value);
	}
	@Override
	public String toString() {
		// Uses the constant's `name()` rather than its `toString()`.
		return "Limit quality=" + quality.name() + ", value=" + value;
	}
}
