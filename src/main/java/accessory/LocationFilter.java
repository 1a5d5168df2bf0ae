/*
 * AN AbstractHandler WHOSE combine IGNORES THE BLOCK AND RETURNS target WITH segment SET AS ITS
 * ACTIVE BLOCK. IT CAN BE PASSED TO A BLOCK'S hasMark OR isFlagged ...
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

class LocationFilter extends AbstractHandler {
	final ItemRegistry registry;
	final Segment segment;
	
	LocationFilter(ItemRegistry registry, Segment segment) {
		this.registry = registry;
		this.segment = segment;
	}
	
	@Override
	public TrainSequence combine(Block source, TrainSequence target) {
		return target.setActiveBlock(segment);
	}
}
