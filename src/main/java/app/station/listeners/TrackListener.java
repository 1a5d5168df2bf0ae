/*
 * Three callbacks with no defaults, so an implementer must provide all of them. The aspect and
 * placement events carry the block, while interface data carries the ControlInterface it came
 * from.
 */
package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.TrainSequence;

/**
 * Track events: signal aspects and train placements of blocks, and data received from an
 * interface.
 */
public interface TrackListener extends Listener {

	/**
	 * Reports the aspect shown at one side of a block.
	 */
	void onAspect(Block _block, GroupSide _side, Aspect _aspect);

	/**
	 * Reports the trains placed in a block.
	 */
	void onPlacement(Block _block, TrainSequence _sequence);

	/**
	 * The three int values are handed over raw, and decoding them is left to the implementer.
	 */
	void onDataReceived(ControlInterface _inf, int _opc, int _arg1, int _arg2);

}
