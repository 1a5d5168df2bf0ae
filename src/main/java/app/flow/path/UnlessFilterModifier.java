/*
 * A handler that adds a train on its segment in its side's direction only while the sequence has
 * nothing active; otherwise the sequence passes through unchanged and the updated block is never
 * read.
 */
package app.flow.path;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

class UnlessFilterModifier extends AbstractHandler {

	final RouteReserver outer;
	final Segment key;
	final GroupSide value;

	UnlessFilterModifier(RouteReserver outer, Segment key, GroupSide value) {
		super();
		this.outer = outer;
		this.key = key;
		this.value = value;
	}

	@Override
	public TrainSequence combine(Block updated, TrainSequence routes) {
		return !routes.hasActive() ? routes.addTrainInDirection(key, value) : routes;
	}

}
