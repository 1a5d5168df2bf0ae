/*
 * Holds a percentage from 0 to 100 together with an inverted flag, and decides by a random roll
 * whether a change happens. Instances are built through of, which hands back the shared NONE or
 * ALWAYS where it can and a new object otherwise.
 */
package app.railway.control;

import java.util.Random;

public final class ChangeChance {

	private static final Random RANDOM = new Random(System.nanoTime());

	public static final ChangeChance NONE = new ChangeChance(0, false);
	public static final ChangeChance ALWAYS = new ChangeChance(100, false);

	private final int percent;

	private final boolean inverted;

	private ChangeChance(int percent, boolean inverted) {
		this.percent = percent;
		this.inverted = inverted;
	}

	/**
	 * A percent of 0 always yields NONE, so the inverted flag is dropped in that case. A value of
	 * 100 reuses ALWAYS only when it is not inverted; for example, of(100, true) builds a new
	 * instance.
	 */
	public static final ChangeChance of(int percent, boolean inverted) {
		if (percent == 0) {
			return NONE;
		} else if (percent == 100 && !inverted) {
			return ALWAYS;
		} else
			return new ChangeChance(percent, inverted);
	}

	public boolean hasChance() {
		return percent > 0;
	}

	public boolean rollWith(Random rnd) {
		// 0 returns false and 100 or more returns true, both without drawing a number. Otherwise
		// nextInt(100) gives 0..99, so 30 succeeds for the 30 values 0..29.
		return percent == 0 ? false : percent >= 100 || rnd.nextInt(100) < this.percent;
	}

	public int getPercent() {
		return percent;
	}

	public boolean roll() {
		return rollWith(RANDOM);
	}

	public boolean isInverted() {
		return inverted;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (obj == null || ChangeChance.class != obj.getClass())
			return false;

		ChangeChance other = (ChangeChance) obj;
		return this.percent == other.percent && this.inverted == other.inverted;
	}

	@Override
	public int hashCode() {
		// Only percent is hashed, which stays consistent with equals because equal objects share
		// the same percent.
		return 31 + percent;
	}

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();
		result.append("ChangeDir ");

		if (percent == 0) {
			result.append("No");
		} else {
			result.append("Change=").append(percent);
			result.append(" %");
		}

		return result.toString();
	}

}
