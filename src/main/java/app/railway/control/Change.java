package app.railway.control;

/**
 * <p>Comparator type for feedback sources.</p>
 *
 */
public final class Change implements LayoutMarker {
	// Marker comparison constants
	/** The OFF comparison: the feedback value is zero. */
	private static final Change OFF_INSTANCE = new Change(FeedbackValue.OFF, TimedValue.OFF_VALUE);
	/** The ON comparison: if the feedback is any positive value. */
	private static final Change ON_INSTANCE = new Change(FeedbackValue.ON, TimedValue.ON_VALUE);
	/**
	 * The comparison type.
	 */
	private final FeedbackValue type;
	/**
	 * The reference value.
	 */
	private final int value;

	/**
	 * Private constructor.
	 * @param type the type
	 * @param value the value
	 */
	private Change(FeedbackValue type, int value) {
		this.type = type;
		this.value = value;
	}
	/**
	 * Factory method.
	 * @param type the comparison type
	 * @param value the reference value
	 * @return the Change instance.
	 */
	public static Change of(FeedbackValue type, int value) {
		// OFF and ON ignore the given value and return the shared instances holding the TimedValue
		// constants. So `of(ON, 5)` and `of(ON, 7)` return the same object.
		switch (type) {
		case OFF: return OFF_INSTANCE;
		case ON: return ON_INSTANCE;
		default:
			return new Change(type, value);
		}
	}
	/**
	 * @param flag the on/off condition value
	 * @return the Change instance
	 */
	public final static Change of(boolean flag) {
		return flag ? ON_INSTANCE : OFF_INSTANCE;
	}
	/**
	 * @return whether the comparison type is above one
	 */
	public boolean isEnabled() {
		return type.isAboveOne();
	}
	/**
	 * Check if the given value matches the comparison
	 * @param rc the value to check
	 * @return true if the rc matches
	 */
	public boolean matches(TimedValue rc) {
		// ON and OFF ignore the reference value and test only for positive or zero. Any other type
		// never matches.
		int actual = rc.getValue();
		switch (type) {
		case LESS: return actual < value;
		case GREATER: return actual > value;
		case EQUAL: return actual == value;
		case NOT: return actual != value;
		case ON: return actual > 0;
		case OFF: return actual == 0;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Change.class != obj.getClass()) {
			return false;
		}
		Change tc = (Change)obj;
		if (type != tc.type) {
			return false;
		}
		return value == tc.value;
	}

	/**
	 * @return the comparison type
	 */
	public FeedbackValue getType() {
		return type;
	}

	/**
	 * @return the reference value
	 */
	public int getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// Example: with a type hash of 0 and value 4, this gives 31 * 31 + 4 = 965.
		return 31 * (type.hashCode() + 31) + value;
	}

	@Override
	public String toString() {
		return "Change type=" + type + ", value=" + value;
	}

}
