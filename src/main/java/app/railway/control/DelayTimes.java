/*
 * Immutable pair of on and off delays in milliseconds, selected by a boolean state. of reuses the
 * shared UNSET and ZERO instances for the pairs (-1, -1) and (0, 0).
 */
package app.railway.control;

public final class DelayTimes {
	public static final DelayTimes ZERO = new DelayTimes(0, 0);
	public static final DelayTimes UNSET = new DelayTimes(-1, -1);

	public static DelayTimes of(int onTime, int offTime) {
		// An on time of -1 with any other off time, such as (-1, 5), falls through to a new
		// instance.
		if (onTime == -1) {
			if (offTime == -1) {
				return UNSET;
			}
		} else if ((onTime == 0) && (offTime == 0)) {
			return ZERO;
		}
		return new DelayTimes(onTime, offTime);
	}

	private final int onTime;
	private final int offTime;

	private DelayTimes(int onTime, int offTime) {
		this.onTime = onTime;
		this.offTime = offTime;
	}

	public int getOffTime() {
		return offTime;
	}

	/**
	 * True selects the on delay and false selects the off delay.
	 */
	public int getDelay(boolean state) {
		return state ? onTime : offTime;
	}

	public int getOnTime() {
		return onTime;
	}

	@Override
	public int hashCode() {
		int a = onTime;
		int b = offTime;
		// XOR of the two times, so swapped pairs such as (100, 200) and (200, 100) share a hash
		// while still being unequal.
		return a ^ b;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (DelayTimes.class != other.getClass())) {
			return false;
		} else {
			DelayTimes right = (DelayTimes) other;
			return (onTime == right.onTime) && (offTime == right.offTime);
		}
	}

	@Override
	public String toString() {
		return "Delay " + "on=" + onTime + ", off=" + offTime + " ms";
	}
}
