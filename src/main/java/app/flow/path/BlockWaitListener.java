/*
 * Sends block events back to a TrainRouteController. A train change attaches the controller's exit
 * listener unless the block's active block is the controller's train. An item change does the same
 * for blocks with no delay entry.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.Cancelable;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.station.listeners.BaseGroupListener;

class BlockWaitListener extends BaseGroupListener {

	final TrainRouteController controller;

	BlockWaitListener(TrainRouteController controller) {
		this.controller = controller;
	}

	@Override public void onTrainChanged(Block block, TrainSequence train) {
		if (block.getState().getActiveBlock() != controller.getTrain()) {
			controller.attachExitListener(block);
		}
	}

	@Override public void onItemsChanged(Block block, TrackItemSet set) {
		if (controller.getDelayFor(block) == null) {
			controller.attachExitListener(block);
			// Only while the controller waits in a block, an item change also clears the wait task
			// and sets a timeout of 10.
			if (controller.getWaitState() == TrainRouteController.WaitState.WAIT_IN_BLOCK) {
				controller.setWaitTask((Cancelable)null);
				controller.setTimeout(10L);
			}
		}
	}
}
