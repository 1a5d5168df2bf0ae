/*
 * Block handler that rescales the train sequence's speed for its owner by a fixed factor through
 * updateSpeed.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.TrainSequence;

class ScaledFilter extends AbstractHandler {
	final Train owner;
	final double factor;

	ScaledFilter(Train owner, double factor) {
		super();

		this.owner = owner;
		this.factor = factor;
	}

	@Override
	public TrainSequence combine(Block source, TrainSequence trains) {
		// The third argument of updateSpeed is always null here.
		return trains.updateSpeed(owner, factor, null);
	}
}
