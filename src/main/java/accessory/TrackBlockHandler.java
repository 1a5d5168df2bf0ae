package accessory;

import app.railway.control.Position;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.railway.control.CarProperty;
import app.railway.control.ControlMode;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemManager;
import app.railway.control.TrackItemView;
import app.railway.control.Target;
import app.station.listeners.StationListener;

/**
 * <p> Interface {@code TrackBlockHandler} handles track block changes</p>
 */
public interface TrackBlockHandler extends TrackItemManager, TrackItemView<TrackBlock, CarProperty, StationListener> {

	/**
	 * Sets the provided block for this item
	 *
	 * @param block the block to set
	 */
	void setBlock(TrackBlock block);

	/**
	 * Sets the position for the specified block
	 * 
	 * @param block    the block
	 * @param position the position
	 * @param duration the duration
	 */
	void setPosition(TrackBlock block, double position, long duration);

	/**
	 * Sets the speed range for the specified block
	 * 
	 * @param block  the block
	 * @param limit  the limit
	 * @param target the target
	 */
	void setSpeedRange(TrackBlock block, float limit, float target);

	/**
	 * Sets the control mode for the specified block
	 * 
	 * @param block  the block
	 * @param newValue the new control mode
	 */
	void setMode(TrackBlock block, ControlMode newValue);

	/**
	 * Sets the route message for the specified block
	 * 
	 * @param block   the block
	 * @param message the message
	 */
	void setMessage(TrackBlock block, RouteMessage message);

	/** The car's position changed (CarManager.loadCargo; a client applies the server's LOCATION_DATA_CHANGED). */
	void loadCargo(TrackBlock block, Position position);

	/**
	 * Sets the route state for the specified block
	 * 
	 * @param block the block
	 * @param state the state
	 */
	void setRouteState(TrackBlock block, RouteState state);

	/**
	 * Sets the flag for the specified block
	 * 
	 * @param block the block
	 * @param flag  the flag
	 */
	void setFlag(TrackBlock block, boolean flag);

	/**
	 * Changes the signal of the specified block
	 * 
	 * @param block  the block
	 * @param signal the first signal
	 * @param aspect the second signal
	 * @return the result
	 */
	boolean changeSignal(TrackBlock block, Target signal, Target aspect);

	/**
	 * Removes the provided block for this item
	 *
	 * @param block the block to remove
	 */
	void clearBlock(TrackBlock block);

	/**
	 * Sets the enabled state
	 * 
	 * @param value the enabled state
	 */
	void setEnabled(boolean value);
}
