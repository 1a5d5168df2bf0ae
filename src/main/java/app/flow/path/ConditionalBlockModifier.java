/*
 * A handler that adds a train behind its segment, on its side, only when the updated block is
 * blocked.
 */
package app.flow.path;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

class ConditionalBlockModifier extends AbstractHandler {

	final RouteReserver outer;
	final Segment key;
	final GroupSide value;

	ConditionalBlockModifier(RouteReserver outer, Segment key, GroupSide value) {
		super();
		this.outer = outer;
		this.key = key;
		this.value = value;
	}

	@Override
	public TrainSequence combine(Block updated, TrainSequence routes) {
		// The block decides the case; an unblocked block leaves the routes object returned as it
		// came in.
		return RouteUtils.isBlocked(updated) ? routes.addTrainBehind(key, value) : routes;
	}

}
