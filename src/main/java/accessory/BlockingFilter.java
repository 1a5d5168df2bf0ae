/*
 * Block handler that maps a free train sequence, or one with a stopped active train and no trains,
 * to TrainSequence.ZOMBIE and passes any other sequence through unchanged.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.TrainSequence;

class BlockingFilter extends AbstractHandler {
	final ItemRegistry registry;

	BlockingFilter(ItemRegistry registry) {
		super();

		this.registry = registry;
	}

	@Override
	public TrainSequence combine(Block source, TrainSequence trains) {
		if (trains.isFree()) {
			return TrainSequence.ZOMBIE;
		} else {
			// Only non-free sequences reach here; one with a stopped active entry but no trains is
			// also turned into ZOMBIE.
			return trains.hasStoppedActive() && !trains.hasTrains() ? TrainSequence.ZOMBIE : trains;
		}
	}
}
