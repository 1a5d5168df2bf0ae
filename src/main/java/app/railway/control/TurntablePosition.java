package app.railway.control;

import app.util.Comparisons;

/**
 * Defines a turntable position.
 * <p>
 * Positions are measured in steps starting at zero.
 * </p>
 */
public final class TurntablePosition implements Lengthed {
	/**
	 * NONE and ZERO_CLOCKWISE both have step 0. Only ZERO_CLOCKWISE has a direction, so its value
	 * is 1 while NONE's is 0.
	 */
	public static final TurntablePosition NONE = new TurntablePosition(0, null);
	public static final TurntablePosition ZERO_CLOCKWISE = new TurntablePosition(0, Boolean.TRUE);

	/**
	 * Create position from position counting.
	 * <p>
	 * <ul>
	 * <li>Positive = right rotating (clockwise).
	 * <li>Negative = left rotating (counter-clockwise).
	 * <li>No direction: zero (start position).
	 * </ul>
	 * </p>
	 * 
	 * @param value
	 *            - the physical turntable position.
	 * @return item.
	 */
	public static TurntablePosition fromValue(int value) {
		if (value == 0) {
			return NONE;
		} else if (value < 0) {
			// Steps start at zero, so physical values shift by one: -3 gives step 2
			// counter-clockwise, and 3 gives step 2 clockwise.
			return new TurntablePosition(-value - 1, Boolean.FALSE);
		} else {
			return new TurntablePosition(value - 1, Boolean.TRUE);
		}
	}

	public static TurntablePosition of(int step, boolean clockwise) {
		// Any negative step collapses to NONE.
		if (step < 0) {
			return NONE;
		}
		return new TurntablePosition(step, clockwise);
	}

	private final int step;
	private final Boolean clockwise;

	private TurntablePosition(int step, Boolean clockwise) {
		this.step = step;
		this.clockwise = clockwise;
	}

	public String describe() {
		return isNone() ? "None" : "Step=" + getStep() + ", clockwise=" + isClockwise();
	}

	/**
	 * Checks if this is the none position.
	 * 
	 * @return check.
	 * @see #isValid()
	 */
	@Override
	public boolean isNone() {
		return this == NONE;
	}

	/**
	 * Get logical position step.
	 * 
	 * @return current step.
	 */
	@Override
	public int getStep() {
		return step;
	}

	public TurntablePosition withStep(int step) {
		if (this.step == step) {
			return this;
		}
		return new TurntablePosition(step, clockwise);
	}

	/**
	 * Get rotation direction.
	 * 
	 * @return right turn.
	 * @see #isValid()
	 */
	public boolean isClockwise() {
		// A position without a direction reports clockwise.
		return (clockwise != null) ? clockwise : true;
	}

	@Override
	public boolean isValid() {
		return clockwise != null;
	}

	@Override
	public ItemType getType() {
		return ItemType.TURNTABLE;
	}

	/**
	 * Get position from position counting.
	 * <p>
	 * <ul>
	 * <li>Positive = right rotating (clockwise).
	 * <li>Negative = left rotating (counter-clockwise).
	 * <li>No direction: zero (start position).
	 * </ul>
	 * </p>
	 * 
	 * @return the physical turntable position.
	 */
	@Override
	public int getValue() {
		if (isNone()) {
			return 0;
		} else {
			// This is the inverse of fromValue: step 2 clockwise gives 3, and step 2
			// counter-clockwise gives -3.
			return isClockwise() ? getStep() + 1 : -getStep() - 1;
		}
	}

	@Override
	public String name() {
		int value = getValue();
		return Integer.toString(value);
	}

	@Override
	public boolean matches(StateValue other) {
		if (other instanceof TurntablePosition) {
			TurntablePosition z = (TurntablePosition) other;
			// Only the step is compared; the direction is ignored, unlike in equals.
			return (step == z.step);
		}
		return false;
	}

	// Object.

	@Override
	public int hashCode() {
		// Equal positions have equal values, so the hash agrees with equals.
		return getValue();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (TurntablePosition.class != other.getClass())) {
			return false;
		}
		TurntablePosition position = (TurntablePosition) other;
		return (step == position.step) && Comparisons.equalObjects(clockwise, position.clockwise);
	}

	@Override
	public String toString() {
		return describe();
	}
}
