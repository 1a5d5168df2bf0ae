package accessory;

import app.railway.control.TrackBlock;

/**
 * Motion tracker for track blocks: the speed of a step from the car's speed profile; only a car on
 * a lane moves.
 */
class CarMotionTracker extends MotionTracker<TrackBlock> {
	final Car car;

	CarMotionTracker(Car car, TrackBlock block) {
		super(block);
		this.car = car;
	}

	@Override
	protected float readSpeed(TrackBlock item, int index) {
		return SignalUtils2.speedPercent(item, index);
	}

	@Override
	protected boolean accepts(TrackBlock item) {
		return item.getSignal() != null;
	}
}
