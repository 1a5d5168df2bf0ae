/*
 * A handler that removes the train on its segment from the sequence.
 */
package app.flow.path;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

class FilterModifier extends AbstractHandler {

	final RouteReserver outer;
	final Segment key;

	FilterModifier(RouteReserver outer, Segment key) {
		super();
		this.outer = outer;
		this.key = key;
	}

	@Override
	public TrainSequence combine(Block updated, TrainSequence routes) {
		final TrainSequence result = routes.removeTrainOnBlock(key);
		// Both conditions must hold for ZOMBIE: a free result whose transition has no active block
		// is returned as is.
		return result.isFree() && updated.getTransition().hasActiveBlock() ? TrainSequence.ZOMBIE : result;
	}

}
