package accessory;

import app.railway.control.Occupancy2;
import app.railway.control.Segment;

class DelayedLockTask extends WaitTimer {

	final ItemRegistry registry;
	final Segment id;
	final long amount;

	DelayedLockTask(ItemRegistry registry, Segment id, long amount) {
		this.registry = registry;
		this.id = id;
		this.amount = amount;
	}

	@Override
	public void run() {
		// With no occupancy, the timer stops. If the loc is not running, a pause is added.
		// Otherwise the remainder is scheduled or the segment is freed.
		Occupancy2 occupancy = registry.getOccupancy(id);
		if (occupancy == null) {
			registry.getSegmentTimer(id).stop();
		} else if (!LocUtil.isLocRunning(id)) {
			addPause(amount);
		} else {
			long total = getElapsedTime();
			// The occupancy stays scheduled if it is unlimited or if the elapsed time is up to and
			// including its duration.
			if (occupancy.isUnlimited() || total <= occupancy.getDuration()) {
				registry.schedule(occupancy.remainingAfter(total));
			} else {
				// time is up: stop the timer and free the segment
				registry.getSegmentTimer(id).stop();
				registry.clearSegment(id);
				registry.releaseSegment(id);
			}
		}
	}

}
