/*
 * Attaches the owning train to each wagon added to the set and detaches it on removal.
 */
package accessory;

import app.railway.control.Wagon;

class VehicleListener implements ListenerSet.ChangeCollector<Wagon> {

	final Train owner;

	VehicleListener(final Train owner) {
		this.owner = owner;
	}

	@Override
	public void add(final Wagon content) {
		content.addSegment(owner);
	}

	@Override
	public void remove(final Wagon item) {
		// A wagon is detached only while getFunctions2 still returns this train.
		if (item.getFunctions2() == owner) {
			item.addSegment(null);
		}
	}

}
