package app.station.listeners;

import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;

/**
 * Booster events of blocks.
 */
public interface BoosterListener extends Listener {

	/**
	 * Reports the booster status of a block.
	 */
	void statusChanged(Block _block, BoosterStatus _status);

	/**
	 * Reports a changed booster.
	 */
	void boosterChanged(Block2 _booster);

}
