/*
 * Immutable pair of a speed factor and a TimeRange. The factories return the shared DEFAULT for
 * factor 1 with a 0 to 0 range, so isDefault can test identity. scale folds a time value back into
 * the configured window of its day.
 */
package app.railway.control;

/**
 * Clock speed factor and the time range of the day the clock runs in
 */
public final class TimeConfig {
	public static final TimeRange DEFAULT_RANGE = TimeRange.of(0, 0);
	/**
	 * DEFAULT is built from these values when the class initializes.
	 */
	public static int DEFAULT_FACTOR = 1;
	public static TimeConfig DEFAULT = new TimeConfig(DEFAULT_FACTOR, DEFAULT_RANGE);
	
	private final int factor;
	private final TimeRange range;

	private TimeConfig(int factor, TimeRange range) {
		this.factor = factor;
		this.range = range;
	}

	public static TimeConfig of(int factor, int start, int end) {
		TimeRange range;
		
		// Reuses the DEFAULT_RANGE instance so that the identity check below can return DEFAULT.
		if (start == 0 && end == 0) {
			range = DEFAULT_RANGE;
		} else {
			range = TimeRange.of(start, end);
		}
		
		if (factor == DEFAULT_FACTOR && range == DEFAULT_RANGE) {
			return DEFAULT;
		} else {
			return new TimeConfig(factor, range);
		}
	}

	public static TimeConfig of(int factor, TimeRange range) {
		// Here the range is compared by equalsRange, so an equal range built elsewhere still
		// yields DEFAULT.
		if (factor == DEFAULT_FACTOR && range.equalsRange(DEFAULT_RANGE)) {
			return DEFAULT;
		} else {
			return new TimeConfig(factor, range);
		}
	}
	
	public int getFactor() {
		return factor;
	}

	public int scale(int time) {
		// Times at or past one week wrap to 0, the start of the week.
		if (time >= Clock.SECONDS_PER_WEEK) {
			time = 0;
		}
		int secondOfDay = Clock.secondOfDay(time);
		// A time whose second of day the range contains is kept. Otherwise it moves to the range
		// end on the same day from dayOf, e.g. second of day 82800 with range end 79200 becomes
		// that day's start plus 79200.
		int result = range.contains(secondOfDay) ? time : Clock.toSeconds(Clock.dayOf(time), range.getEnd());
		return result;
	}

	public TimeRange getRange() {
		return range;
	}
	
	public boolean isDefault() {
		// Identity test, which works because both factories hand back DEFAULT for default values.
		return this == DEFAULT;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (null == obj) {
			result = false;
		} else if (obj.getClass() != TimeConfig.class) {
			result = false;
		} else {
			TimeConfig other = (TimeConfig) obj;
			result = factor == other.factor && range.equalsRange(other.range);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return factor ^ range.hashCode();
	}

	@Override
	public String toString() {
		return "TimeConfig factor=" + factor + ", range=" + range;
	}
	
}
