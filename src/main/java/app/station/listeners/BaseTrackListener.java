package app.station.listeners;

import app.railway.control.Block;

/**
 * Block events.
 */
public interface BaseTrackListener extends Listener {

	/**
	 * Reports a changed block.
	 */
	void onTrackChanged(Block _block);

}
