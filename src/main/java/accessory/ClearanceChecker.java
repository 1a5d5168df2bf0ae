/*
 * Runnable that sets the segment's weight to the threshold, but only if the segment's block has a
 * route when run is called; otherwise the weight is left as it is.
 */
package accessory;

import app.railway.control.Segment;

class ClearanceChecker implements Runnable {

	final ItemRegistry registry;
	final float threshold;
	final Segment segment;

	ClearanceChecker(ItemRegistry registry, Segment segment, float threshold) {
		this.registry = registry;
		this.segment = segment;
		this.threshold = threshold;
	}

	@Override
	public void run() {
		if (segment.getBlock().hasRoute()) {
			segment.setWeight(threshold);
		}
	}

}
