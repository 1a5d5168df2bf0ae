/*
 * Moves a train within a TrainSequence when combined with a target block, and on handling
 * registers an exit action for its block item. The fields are fixed at construction and used by
 * both methods.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

class ActionApplier extends AbstractHandler {

	final ItemRegistry owner;
	final Segment train;
	final GroupSide side;
	final double amount;
	final RollingStock feedback;
	final Block item;

	ActionApplier(final ItemRegistry owner, final Segment train, final GroupSide side, final double amount,
			final RollingStock feedback, final Block item) {
		this.owner = owner;
		this.train = train;
		this.side = side;
		this.amount = amount;
		this.feedback = feedback;
		this.item = item;
	}

	@Override
	public TrainSequence combine(final Block target, TrainSequence doc) {
		// A sequence that is not free moves the train only if it already holds this train's target
		// at the given side; otherwise the sequence is returned unchanged.
		if (!doc.isFree()) {
			final TrainTarget rdoc = doc.getTrainOnBlock(train);
			if (rdoc == null || !rdoc.isAt(side)) {
				return doc;
			}
		}
		return doc.moveTrainWithSpeed(train, side, amount, feedback);
	}

	@Override
	public void handle(final Block block) {
		RouteUtils.addExitAction(item, train);
	}

}
