/*
 * Switches a car's brake light: DelayedToggle decides when, and applyState passes the on or off
 * value to SignalUtils2.setBrakeLight for getOwner().
 */
package accessory;

import app.railway.control.TrackBlock;

/**
 * Brake light of a car: on while its speed ramp goes down, switched off (after a delay when it
 * came to a stop) by the SpeedController.
 */
final class VehicleListener2 extends DelayedToggle<TrackBlock> {
	final Car car;

	VehicleListener2(Car car, TrackBlock block) {
		super(block);
		this.car = car;
	}

	@Override
	protected void applyState(boolean on) {
		SignalUtils2.setBrakeLight(getOwner(), on);
	}
}
