package accessory;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.ControlItem;
import app.railway.control.ControlMode;
import app.railway.control.DeviceNames;
import app.railway.control.Direction;
import app.railway.control.FeedbackOffsets;
import app.railway.control.IndexedTable;
import app.railway.control.PositionOffset;
import app.railway.control.RollingStock;
import app.railway.control.RouteController;
import app.railway.control.Scale;
import app.railway.control.SpeedProfile;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import app.railway.control.TurnDirection;
import app.util.ImmutableList2;
import app.util.SpeedUnit;
import app.vehicle.action.VehicleCommand;

/**
 * <code>SignalUtils2</code> holds static helpers for track blocks: speed
 * percentages, loads, lights, routes and the interfaces in charge.
 */
public class SignalUtils2 {

	/**
	 * The result is clamped to 0 for a non-positive part and to 100 once part reaches total, so a
	 * total of 0 never divides. For example, 7 of 28 gives 25.0.
	 */
	public static final float percentOf(int part, int total) {
		if (part <= 0) {
			return 0;
		}
		if (part >= total) {
			return 100;
		}
		// The float cast before multiplying keeps the fraction, so 1 of 3 gives 33.33 instead of
		// 33.
		return ((float)part) * 100 / total;
	}

	/**
	 * Returns the speed in percent for the given step, taken from the speed
	 * profile of the block, or from its number of steps if it has none.
	 *
	 * @param block
	 *            the block for which the percent speed should be retrieved.
	 * @param without
	 *            the speed step.
	 *
	 * @return the speed in percent (0-100).
	 */
	public static float speedPercent(TrackBlock block, int without) {
		SpeedProfile curve = block.getFunctionState();
		if (curve != null) {
			return curve.speedAt(without);
		}
		// Without a profile, the step is taken as a share of the block's speed steps. For example,
		// step 14 of 28 gives 50.
		float part = percentOf(without, block.getFunctionCount());
		return part;
	}

	/**
	 * Returns the offset of the given rolling stock on the given block for the
	 * block's direction, increased by a speed dependent share.
	 *
	 * @param block
	 *            the block to check.
	 * @param stock
	 *            the rolling stock whose type selects the offset.
	 *
	 * @return the offset, or 0 if none is defined.
	 */
	public static float loadOf(TrackBlock block, RollingStock stock) {
		FeedbackOffsets set = block.getEndPosition();
		// A block with an empty offset set, or with no offset for this stock type, has no load.
		if (set.isEmpty()) {
			return 0;
		}
		PositionOffset fe = set.findByType(stock.getType());
		if (fe == null) {
			return 0;
		}
		Direction dir = block.getStatus();
		float load = fe.getFor(dir);
		// adds the speed, converted to cm/s and divided by the model scale,
		// weighted with the block's factor for this direction
		float goal = block.getDelay().forDirection(dir);
		// Only a positive factor adds a speed share. For example, 36 km/h is 1000 cm/s; with a
		// scale factor of 87 and a factor of 0.5 it adds about 5.75.
		if (goal > 0) {
			Scale curve = block.getShape();
			load += SpeedUnit.KM_H.convert(SpeedUnit.CM_S, block.getMaxSpeed()) / curve.getFactor()
					* goal;
		}
		return load;
	}

	/**
	 * The count is clamped to 0..amount and rounded to the nearest whole number. For example, 50
	 * percent of 28 gives 14, and 10 percent of 28 gives 3.
	 */
	public static final int countOfPercent(float percent, int amount) {
		if (percent <= 0) {
			return 0;
		}
		if (percent >= 100) {
			return amount;
		}
		return Math.round(percent * amount / 100);
	}

	/**
	 * Returns the speed step for the given percent speed, taken from the speed
	 * profile of the block, or from its number of steps if it has none.
	 *
	 * @param block
	 *            the block whose step should be calculated.
	 * @param percent
	 *            the speed in percent.
	 *
	 * @return the speed step, 0 for no positive speed.
	 */
	public static int countAtPercent(TrackBlock block, final float percent) {
		int index;
		// A non-positive percent always gives step 0, and the profile is not consulted.
		if (percent <= 0) {
			index = 0;
		} else {
			SpeedProfile curve = block.getFunctionState();
			if (curve != null) {
				index = curve.findIndex(percent, 5.0F);
			} else {
				index = countOfPercent(percent, block.getFunctionCount());
			}
		}
		return index;
	}

	/**
	 * Returns the maximum speed of the block's speed profile, or 100 if it has
	 * none.
	 *
	 * @param block
	 *            the block to check.
	 *
	 * @return the maximum speed.
	 */
	public static float maxSpeedOf(TrackBlock block) {
		float max;
		SpeedProfile curve = block.getFunctionState();
		if (curve != null) {
			max = curve.maxSpeed();
		} else {
			// Without a profile, the maximum is 100 percent.
			max = 100;
		}
		return max;
	}

	/**
	 * Returns the target speed of the block if it is greater than zero, else its
	 * maximum speed.
	 *
	 * @param block
	 *            the block to check.
	 *
	 * @return the speed.
	 */
	public static float speedOrMax(TrackBlock block) {
		float speed = block.getSpeed();
		if (speed > 0) {
			return speed;
		}
		return maxSpeedOf(block);
	}

	/**
	 * Returns whether the given block has no interface or one that is not
	 * connected.
	 * 
	 * @param block
	 *            the block to check.
	 * 
	 * @return whether the block has no active interface.
	 */
	public static boolean hasNoActiveInterface(TrackBlock block) {
		ControlInterface iface = interfaceOf(block);
		// A missing interface counts the same as a disconnected one.
		return iface == null || !iface.isActive();
	}

	/**
	 * Sets the block to automatic mode if no train is present and its throttle
	 * is zero.
	 *
	 * @param block
	 *            the block to check.
	 */
	public static void setAutomaticIfStopped(TrackBlock block) {
		if (!block.getBlock().hasRoute()
				&& block.getSpeed() == 0) {
			block.setMode(ControlMode.AUTOMATIC);
		}
	}

	/**
	 * Stops the given block: switches it to semi-automatic mode if a train is
	 * present, sets its throttle to zero and updates its speed limit.
	 *
	 * @param block
	 *            the block that should be stopped.
	 */
	public static void stopBlock(TrackBlock block) {
		// Semi mode is set only when a train is present. The throttle is set to zero and the speed
		// limit updated in every case, in that order.
		if (block.getBlock().hasRoute()) {
			block.setMode(ControlMode.SEMI);
		}
		block.setSpeed(0);
		updateSpeedLimit(block);
	}

	/**
	 * Starts every block of the list whose route is active.
	 *
	 * @param items
	 *            the blocks to start.
	 */
	public static void startRoutes(ImmutableList2<TrackBlock> items) {
		for (RouteController ctrl : items) {
			// The list elements are used as RouteControllers. A controller is started only if the
			// block it reports is active.
			if (ctrl.getBlock().hasRoute()) {
				ctrl.start();
			}
		}
	}

	/**
	 * Resets every block of the list whose route is active.
	 *
	 * @param items
	 *            the blocks to reset.
	 */
	public static void resetRoutes(ImmutableList2<TrackBlock> items) {
		for (RouteController ctrl : items) {
			if (ctrl.getBlock().hasRoute()) {
				ctrl.reset();
			}
		}
	}

	/**
	 * Lets the signal of the given block, if any, update its speed limit.
	 *
	 * @param block
	 *            the block that should be updated.
	 */
	public static void updateSpeedLimit(TrackBlock block) {
		Target signal = block.getSignal();
		if (signal != null) {
			signal.checkRuleOnce(new SpeedLimitUpdater(block));
		}
	}

	/**
	 * Sets the given state on every enabled block of the list whose route is not
	 * active.
	 * 
	 * @param blocks
	 *            the blocks to change.
	 * @param active
	 *            the state to set.
	 */
	public static void setBlocksActive(ImmutableList2<TrackBlock> blocks,
			boolean active) {
		for (TrackBlock block : blocks) {
			// Unlike startRoutes, this changes only enabled blocks whose route is not active.
			if (block.isOn() && !block.getBlock().hasRoute()) {
				block.setActive(active);
			}
		}
	}

	public static void setTurnLights(TrackBlock block, TurnDirection turn) {
		IndexedTable aspects = block.getFunctions();
		int leftIndex = aspects.indexOf("light.turn.left");
		int rightIndex = aspects.indexOf("light.turn.right");
		// Both turn light entries must exist in the light table, otherwise no light is switched.
		if (leftIndex < 0 || rightIndex < 0) {
			return;
		}
		// The light being turned off is switched before the one being turned on. RIGHT and any
		// other value both end by turning the right light on, and any other value also turns the
		// left light on.
		switch (turn) {
		case NONE:
			block.setFunction(leftIndex, false);
			block.setFunction(rightIndex, false);
			return;
		case LEFT:
			block.setFunction(rightIndex, false);
			block.setFunction(leftIndex, true);
			return;
		case RIGHT:
			block.setFunction(leftIndex, false);
			break;
		default:
			block.setFunction(leftIndex, true);
			break;
		}
		block.setFunction(rightIndex, true);
	}

	public static void setBrakeLight(TrackBlock block, boolean active) {
		IndexedTable aspects = block.getFunctions();
		int brakeIndex = aspects.indexOf("light.brake");
		// A block with no brake light entry is left unchanged.
		if (brakeIndex < 0) {
			return;
		}
		block.setFunction(brakeIndex, active);
	}

	/**
	 * Returns the <code>ControlInterface</code> of the block's signal, or else the
	 * one of the block itself.
	 *
	 * @param block
	 *            the block whose interface is needed.
	 *
	 * @return the interface, or null if there is none.
	 */
	public static ControlInterface interfaceOf(TrackBlock block) {
		Target signal = block.getSignal();
		if (signal != null) {
			// The signal's interface is preferred, and a signal without an interface falls back to
			// the block's interface.
			ControlInterface iface = DeviceNames.getDevice(signal);
			if (iface != null) {
				return iface;
			}
		}
		return DeviceNames.getDevice(block);
	}

	public static boolean tryExecute(VehicleCommand<TrackBlock> command) {
		TrackBlock block = command.getVehicle();
		// The command goes to the interface of the signal's target slot, otherwise to the block's
		// interface. The method returns false only when neither exists.
		ControlItem item = block.getSignal();
		if (item != null) {
			InterfaceSlot slot = item.getTarget();
			if (slot != null) {
				ControlInterface iface = slot.getInterface();
				if (iface != null) {
					iface.addTask(command);
					return true;
				}
			}
		}
		ControlInterface iface = DeviceNames.getDevice(block);
		if (iface != null) {
			iface.addTask(command);
			return true;
		}
		return false;
	}
}
