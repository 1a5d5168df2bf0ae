/*
 * Combines a train sequence for a block by removing the train on the given route segment, then
 * replacing the train with the stored target.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

class RouteAdjuster extends AbstractHandler {
	final ItemRegistry owner;
	final Segment route;
	final TrainTarget target;

	RouteAdjuster(final ItemRegistry owner, final Segment route, final TrainTarget target) {
		super();
		this.owner = owner;
		this.route = route;
		this.target = target;
	}

	@Override
	public TrainSequence combine(final Block block, final TrainSequence trains) {
		return trains.removeTrainOnBlock(this.route).replaceTrain(this.target);
	}
}
