/*
 * Block handler that maps a free train sequence to TrainSequence.ZOMBIE and passes any other
 * sequence through unchanged.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.TrainSequence;

class SimpleBlockingFilter extends AbstractHandler{
	final ItemRegistry registry;

	SimpleBlockingFilter(ItemRegistry registry) {
		super();

		this.registry = registry;
	}

	@Override
	public TrainSequence combine(Block source, TrainSequence trains) {
		return trains.isFree() ? TrainSequence.ZOMBIE : trains;
	}	
}
