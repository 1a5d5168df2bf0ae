package app.railway.control;

/**
 * Sets the target state in a given train sequence.
 */
final class TargetChangeVisitor extends AbstractHandler {
	/**
	 * The target item.
	 */
	final Segment target;
	/**
	 * The change.
	 */
	final TrackRoute change;
	/**
	 * Creates a target change visitor.
	 * @param target the target
	 * @param change the change
	 */
	TargetChangeVisitor(Segment target, TrackRoute change) {
		this.target = target;
		this.change = change;
	}
	/**
	 * The block argument is not used; the change is applied to the fixed target segment.
	 */
	@Override
	public TrainSequence combine(Block block, TrainSequence sequence) {
		return sequence.updateTrainState(target, change);
	}
}
