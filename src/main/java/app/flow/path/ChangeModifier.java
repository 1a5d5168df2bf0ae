/*
 * A handler whose combine ignores the updated block and returns the sequence after updating the
 * train state of its segment with the route passed in.
 */
package app.flow.path;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;

class ChangeModifier extends AbstractHandler {

	final RouteReserver outer;
	final Segment key;
	final TrackRoute filter;

	/**
	 * The state argument is stored as filter and passed unchanged to every combine call.
	 */
	ChangeModifier(RouteReserver outer, Segment key, TrackRoute state) {
		super();
		this.outer = outer;
		this.key = key;
		this.filter = state;
	}

	@Override
	public TrainSequence combine(Block updated, TrainSequence routes) {
		return routes.updateTrainState(key, filter);
	}

}
