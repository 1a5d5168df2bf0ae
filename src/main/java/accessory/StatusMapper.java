/*
 * Handler whose combine turns zombie train sequences into FREE and passes every other value
 * through unchanged; the signaling block is ignored.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.TrainSequence;

/**
 * Maps zombie train sequences to free ones.
 */
class StatusMapper extends AbstractHandler {

	final ItemRegistry owner;

	StatusMapper(ItemRegistry owner) {
		this.owner = owner;
	}

	@Override
	public TrainSequence combine(Block signaling, TrainSequence value) {
		return value.isZombie() ? TrainSequence.FREE : value;
	}
}
