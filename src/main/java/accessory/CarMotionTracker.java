package accessory;

import app.railway.control.TrackBlock;

/**
 * Motion tracker for track blocks; speed reading and acceptance are delegated to MotionUtil.
 */
class CarMotionTracker extends MotionTracker<TrackBlock> {
	final Car car;

	CarMotionTracker(Car car, TrackBlock block) {
		super(block);
		this.car = car;
	}

	@Override
	protected float readSpeed(TrackBlock item, int index) {
		return MotionUtil.speedAt(item, index);
	}

	@Override
	protected boolean accepts(TrackBlock item) {
		return MotionUtil.isAccepted(item);
	}
}
