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
		// Otherwise the remainder is scheduled or the wait entry ends.
		Occupancy2 occupancy = registry.findNetInfo(id);
		if (occupancy == null) {
			registry.stateOf(id).cancelTask();
		} else if (!LocUtil.isLocRunning(id)) {
			addPause(amount);
		} else {
			long total = getElapsedTime();
			// The occupancy stays scheduled if it is unlimited or if the elapsed time is up to and
			// including its duration.
			if (occupancy.isZero() || total <= occupancy.getTotal()) {
				registry.scheduleOccupancy(occupancy.withStart(total));
			} else {
				// time is up: stop the timer and end the wait entry; the train's stop progress
				// stays, so its front feedback still stops it (ConnectionTask)
				registry.stateOf(id).cancelTask();
				registry.notifyEvent(id);
			}
		}
	}

}
