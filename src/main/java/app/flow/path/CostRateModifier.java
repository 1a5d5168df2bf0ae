/*
 * A handler that, whatever block was updated, moves the target's train to the target's location,
 * passing NaN and null for the last two arguments.
 */
package app.flow.path;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

class CostRateModifier extends AbstractHandler {

	final RouteReserver outer;
	final TrainTarget params;

	CostRateModifier(RouteReserver outer, TrainTarget params) {
		super();
		this.outer = outer;
		this.params = params;
	}

	@Override
	public TrainSequence combine(Block updated, TrainSequence routes) {
		// Train and location are read from the target on each call, so they reflect it at combine
		// time.
		return routes.moveTrainWithSpeed(params.getTrain(), params.getLocation(), Double.NaN, null);
	}

}
