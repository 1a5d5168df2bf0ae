/*
 * Runnable that restarts the segment timer of a segment, but only if the registry reports the
 * segment as not blocked when the task runs.
 */
package accessory;

import app.railway.control.Segment;

class ItemUnlockTask implements Runnable {

	final ItemRegistry registry;
	final Segment id;

	ItemUnlockTask(ItemRegistry registry, Segment id) {
		this.registry = registry;
		this.id = id;
	}

	@Override
	public void run() {
		if (!registry.isSegmentBlocked(id)) {
			registry.getSegmentTimer(id).restart();
		}
	}

}
