/*
 * A handler that pushes a train for its segment and side onto the sequence only when the updated
 * block is blocked.
 */
package app.flow.path;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

class ConditionalAddModifier extends AbstractHandler {

	final RouteReserver outer;
	final Segment key;
	final GroupSide value;

	ConditionalAddModifier(RouteReserver outer, Segment key, GroupSide value) {
		super();
		this.outer = outer;
		this.key = key;
		this.value = value;
	}

	@Override
	public TrainSequence combine(Block updated, TrainSequence routes) {
		// The block decides the case; when it is not blocked, the same routes object is returned
		// untouched.
		return RouteUtils.isBlocked(updated) ? routes.pushTrain(key, value) : routes;
	}

}
