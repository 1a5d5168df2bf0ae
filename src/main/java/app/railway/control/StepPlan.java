/*
 * Abstract plan whose subclasses evaluate a value against a SpeedProfile for a length and delay,
 * scale to a new plan and give the DecoderStep for a length and delay. create builds a
 * MassSimulation for positive lengths and returns the shared EMPTY plan otherwise.
 */
package app.railway.control;

public abstract class StepPlan {
	public static final StepPlan EMPTY = new NullStepPlan();

	final public static StepPlan create(final int length, final int delay) {
		// Zero or negative lengths, e.g. create(0, 100), give EMPTY rather than a new plan.
		return length > 0 ? new MassSimulation(length, delay) : EMPTY;
	}

	public abstract float evaluate(final int length, final int delay, final SpeedProfile speedProfile);

	public abstract StepPlan scale(final float speed, final int length, final int delay, final SpeedProfile speedProfile);

	public abstract StepPlan.DecoderStep stepAt(final int length, final int delay);

	/**
	 * Value pair of a step and a delay; equals requires the exact DecoderStep class, so a subclass
	 * instance never equals one.
	 */
	static public class DecoderStep {
		private final int step;
		private final int delay;

		public DecoderStep(final int step, final int delay) {
			this.step = step;
			this.delay = delay;
		}

		public int getStep() {
			return step;
		}

		public int getDelay() {
			return delay;
		}

		@Override
		public boolean equals(final Object object) {
			if (this == object) return true;
			else if (object == null || DecoderStep.class != object.getClass()) return false;
			else {
				final DecoderStep that = (DecoderStep) object;
				return step == that.step && delay == that.delay;
			}
		}

		@Override
		public int hashCode() {
			// Combines both fields in the same order equals compares them.
			int result = 31 + step;
			result = 31 * result + delay;
			return result;
		}

		@Override
		public String toString() {
			final StringBuilder result = new StringBuilder();
			result.append("DecoderStep=").append(step).append(", delay=").append(delay);
			return result.toString();
		}
	}
}
