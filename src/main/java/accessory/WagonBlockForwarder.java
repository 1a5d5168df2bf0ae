/*
 * Routes block events to a wagon as lane assignments. The generic event form casts its signal to a
 * block, which throws if it is not one.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.station.listeners.BlockEventListener;

class WagonBlockForwarder extends BlockEventListener  {
	final DefaultWagon target;
	WagonBlockForwarder(DefaultWagon target) {
		this.target = target;
	}	
	@Override
	public void onEvent(Attribute2 signal) {
		handleBlock((Block)signal);
	}	
	@Override
	public void handleBlock(Block block) {
		target.assignLane(block);
	}
}
