package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

/**
 * Resets a train's entry in the sequence when the train is not at the given block.
 */
class OccupancyTrimmer extends AbstractHandler {
	// state
	final ItemRegistry layout;
	final Segment route;
	final GroupSide block;
	
	OccupancyTrimmer(ItemRegistry layout, Segment route, GroupSide block) {
		super();
		this.layout = layout;
		this.route = route;
		this.block = block;
	}
	
	@Override
	public TrainSequence combine(Block tile, TrainSequence sequence) {
		// The sequence is returned unchanged when no train is on the route or the train is at this
		// block.
		TrainTarget target = sequence.getTrainOnBlock(route);
		if (target != null && target.getLocation() != block) {
			// train on route AND NOT on this block
			return sequence.setTrainAttribute(route, target.getMode(), tile.getLength());
		}
		return sequence;
	}

}
