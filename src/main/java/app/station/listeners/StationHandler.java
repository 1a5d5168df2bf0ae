/*
 * One callback pairing a block with one of its group sides.
 */
package app.station.listeners;

import app.railway.control.Block;
import app.railway.control.GroupSide;

/**
 * Station side events of blocks.
 */
public interface StationHandler extends Listener {

	void apply(Block _block, GroupSide _side);

}
