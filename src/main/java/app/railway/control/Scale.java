/*
 * Holds a model scale as the factor between real and model lengths. of reuses the DEFAULT instance
 * for its exact factor, and distanceFor converts a distance given for the default scale into this
 * scale.
 */
package app.railway.control;

/**
 * The model scale of the layout as the factor between real and model lengths (87 for H0).
 */
public final class Scale {
	public static final Scale DEFAULT = new Scale(87.0F);

	private final float factor;

	private Scale(float factor) {
		this.factor = factor;
	}

	public static Scale of(float factor) {
		// Compares floats exactly, so only 87.0 returns the shared instance; instances should be
		// compared with equals, not ==.
		return factor == DEFAULT.factor ? DEFAULT : new Scale(factor);
	}

	public float getFactor() {
		return factor;
	}

	/**
	 * A distance given for the default scale (H0), taken to this scale: 10 cm in H0 are about
	 * 5.4 cm in N (1:160).
	 */
	public float distanceFor(float defaultScaleDistance) {
		// For example, 10 cm in H0 at factor 160 gives 10 * 87 / 160 = 5.4375 cm. At factor 87 the
		// distance comes back unchanged.
		return defaultScaleDistance * DEFAULT.factor / factor;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj != null && Scale.class == obj.getClass() && factor == ((Scale) obj).factor;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(factor);
	}

	@Override
	public String toString() {
		return "1:" + factor;
	}
}
