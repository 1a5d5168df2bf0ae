/*
 * Keeps an item registry current from block events. On removal the registry gets the block's inner
 * block; on addition it gets the event's block itself.
 */
package accessory;

import app.railway.control.Block2;
import app.station.listeners.BlockAdapter;

class StateForwarder extends BlockAdapter {
	final ItemRegistry target;
	StateForwarder(ItemRegistry target) {
		this.target = target;
	}
		
	@Override
	public void onBlockRemoved(Block2 block) {
		target.register(block.getBlock());
	}
	
	@Override
	public void onBlockAdded(Block2 block) {
		target.register(block);
	}
}
