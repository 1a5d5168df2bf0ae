package accessory;

import app.railway.control.Locomotive2;
import app.railway.control.Segment;

/**
 * Links added locomotives to the train and unlinks removed ones.
 *
 */
class TrainLocoListener implements ListenerSet.ChangeCollector<Locomotive2> {

	final Train owner;

	TrainLocoListener(Train owner) {
		this.owner = owner;
	}

	@Override
	public void add(Locomotive2 item) {
		item.addSegment(owner);
	}

	@Override
	public void remove(Locomotive2 item) {
		// Unlinks only if the locomotive still points to this train, so a later reassignment is
		// kept.
		if (item.getFunctions2() == owner)
			item.addSegment((Segment) null);
	}
}
