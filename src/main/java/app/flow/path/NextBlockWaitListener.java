/*
 * Calls TrainRouteController.onPathBlockFreed when a block on the path changes. ACTIVE attribute
 * changes, boosters that are neither unknown nor on, and train changes that bring different trains
 * are passed with the WAITING_NEXT_BLOCK_FREE phase. Every side change is passed with a null
 * phase.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.GroupSide;
import app.railway.control.TrainSequence;
import app.railway.control.BoosterStatus;
import app.station.listeners.BaseGroupListener;

class NextBlockWaitListener extends BaseGroupListener {

	final TrainRouteController controller;

	NextBlockWaitListener(TrainRouteController controller) {
		this.controller = controller;
	}

	@Override public void onAttributeChanged(Block block, ElementAttribute attribute, Object newValue) {
		if (attribute == ElementAttribute.ACTIVE) {
			controller.onPathBlockFreed(block, TrainRouteController.RoutePhase.WAITING_NEXT_BLOCK_FREE);
		}
	}

	@Override public void onSideChanged(Block block, GroupSide side) {
		controller.onPathBlockFreed(block, null);
	}

	@Override public void onTrainChanged(Block block, TrainSequence train) {
		// A train event that matches the trains the block already holds is dropped, so an
		// unchanged occupation is not reported.
		if (!block.getState().sameTrainsAs(train)) {
			controller.onPathBlockFreed(block, TrainRouteController.RoutePhase.WAITING_NEXT_BLOCK_FREE);
		}
	}

	@Override public void onBoosterChanged(Block block, BoosterStatus booster) {
		if (!booster.isUnknownOrOn()) {
			controller.onPathBlockFreed(block, TrainRouteController.RoutePhase.WAITING_NEXT_BLOCK_FREE);
		}
	}
}
