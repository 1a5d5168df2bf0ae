package app.railway.control;

/**
 * Resets the speed of the target in a given train sequence.
 */
final class ResetVisitor extends AbstractHandler {
	/**
	 * The target item.
	 */
	final Segment target;
	/**
	 * Creates a reset visitor.
	 * @param target the target item.
	 */
	ResetVisitor(Segment target) {
		this.target = target;
	}
	@Override
	public TrainSequence combine(Block block, TrainSequence sequence) {
		// A NaN speed and a null are what the reset passes. The block argument is not used.
		return sequence.updateSpeed(target, Double.NaN, null);
	}
}
