/*
 * Static helpers that translate between accessory states and booster statuses, and check or apply
 * a block's status. A missing block counts as free for passing.
 */
package accessory;

import app.railway.control.AccessoryState;
import app.railway.control.Block;
import app.railway.control.BoosterStatus;
import app.railway.control.Segment;
import app.railway.control.Block2;
import app.railway.control.TaskHolder;

/**
 *  Collection of utilities for signals
 */
public final class SignalUtils {
	/**
	 * Maps RED to ALARM, NONE and INACTIVE to OFF, GREEN and ACTIVE to ON, and any other state to
	 * UNKNOWN.
	 */
	public static BoosterStatus toAspect(AccessoryState state) {
		switch(state) {
		case RED:return BoosterStatus.ALARM;
		case NONE:
		case INACTIVE:return BoosterStatus.OFF;
		case GREEN:
		case ACTIVE:return BoosterStatus.ON;
		default:
			return BoosterStatus.UNKNOWN;
		}
	}
	
	public static boolean isPathClear(Segment segment) {
		Block block = segment.getReservation().getControl();
		// A segment whose reservation has no controlling block is clear.
		return block != null ? isFreeForPassing(block.getPosition()) : true;
	}

	public static boolean isFreeForPassing(Block2 block) {
		if (block == null) {
			return true;
		}
		BoosterStatus aspect = block.getStatus();
		// A status without a code counts as free; one with a code must be on.
		return !aspect.hasCode() || aspect.isOn();
	}
	
	public static boolean applyAspect(Block2 block, BoosterStatus aspect) {
		TaskHolder th = block.getTask();
		// Returns false when the block has no task holder, and true once a state has been applied.
		if (th == null) {
			return false;
		}
		// On/off accessories take ACTIVE/INACTIVE, others GREEN/RED
		th.applyState(th.getTask().isOnOff() ? (aspect.isOn() ? AccessoryState.ACTIVE : AccessoryState.INACTIVE) : (aspect.isOn() ? AccessoryState.GREEN : AccessoryState.RED));
		return true;		
	}
}
