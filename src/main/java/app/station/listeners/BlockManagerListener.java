package app.station.listeners;

import accessory.BlockManager;
import app.railway.control.Block;
import app.railway.control.TrainSequence;

/**
 * Block manager events.
 */
public interface BlockManagerListener extends Listener {

	/**
	 * Reports the trains placed in a block.
	 */
	void blockChanged(BlockManager _manager, Block _block, TrainSequence _sequence);

}
