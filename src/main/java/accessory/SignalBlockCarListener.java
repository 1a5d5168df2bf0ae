/*
 * Adapts car events to a SignalBlock. Occupancy changes go to onCarStateChanged, timed state
 * changes to onCarRequest, and removal to attachCar. Any other callback keeps the inherited
 * EmptyLocListener behaviour.
 */
package accessory;

import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

/**
 * Target block relay listener
 * 
 * 
 */
class SignalBlockCarListener extends EmptyLocListener {

	final SignalBlock signalBlock;

	SignalBlockCarListener(SignalBlock signalBlock) {
		super();
		this.signalBlock = signalBlock;
	}

	/**
	 * Forward event
	 */
	@Override
	public void onOccupancyChanged(RollingStock car, Occupancy state) {
		signalBlock.onCarStateChanged(car, state);
	}

	/**
	 * Forward event
	 */
	@Override
	public void onStateChanged(RollingStock car, TimedValue value) {
		signalBlock.onCarRequest(car, value);
	}

	/**
	 * Forward event
	 */
	@Override
	public void onRemoved(RollingStock car) {
		// The removal event is forwarded to attachCar with the same car.
		signalBlock.attachCar(car);
	}
}
