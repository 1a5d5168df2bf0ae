/*
 * Calls TrainRouteController.onBlockFreed whenever a block may have become free. This happens when
 * its ACTIVE attribute changes, when its side or train changes, or when its booster is neither
 * unknown nor on. Other attribute changes, and boosters that are unknown or on, are ignored.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.GroupSide;
import app.railway.control.TrainSequence;
import app.railway.control.BoosterStatus;
import app.station.listeners.BaseGroupListener;

class ClearanceListener extends BaseGroupListener {

	final TrainRouteController controller;

	ClearanceListener(TrainRouteController controller) {
		this.controller = controller;
	}

	@Override public void onAttributeChanged(Block block, ElementAttribute attribute, Object newValue) {
		if (attribute == ElementAttribute.ACTIVE) {
			controller.onBlockFreed(block);
		}
	}

	@Override public void onSideChanged(Block block, GroupSide side) {
		controller.onBlockFreed(block);
	}

	@Override public void onTrainChanged(Block block, TrainSequence train) {
		controller.onBlockFreed(block);
	}

	@Override public void onBoosterChanged(Block block, BoosterStatus booster) {
		if (!booster.isUnknownOrOn()) {
			controller.onBlockFreed(block);
		}
	}
}
