package app.railway.control;

/**
 * Advances the train of the target in a given train sequence.
 */
final class RemoveVisitor extends AbstractHandler {
	/**
	 * The target item.
	 */
	final Segment target;
	/**
	 * Creates the visitor.
	 * @param target the target item.
	 */
	RemoveVisitor(Segment target) {
		this.target = target;
	}
	
	/**
	 * The block argument is not used; only the target's train in the sequence is advanced.
	 */
	@Override
	public TrainSequence combine(Block block, TrainSequence sequence) {
		return sequence.advanceTrain(target);
	}
}
