/*
 * Train listener for a ValueWidget. A station-state change calls the widget's onCancel. A disposed
 * train is not handled at once: it is queued on the widget's executor as a ListenerTask, which
 * later calls onValueRemoved.
 */
package app.map.layer;

import app.railway.control.Attribute2;
import app.railway.control.Train;
import app.railway.control.StationProperty;

class ListenerAdapter2 extends StationAdapter<Train, StationProperty> {

	final ValueWidget owner;

	ListenerAdapter2(final ValueWidget owner) {
		this.owner = owner;
	}

	@Override
	public void onStationStateChanged(final Train item) {
		//
		owner.onCancel();
	}

	@Override
	public void notifyDisposed(final Attribute2 item) {
		//
		scheduleUpdate((Train) item);
	}

	/** Hands the update to the widget's executor. */
	public void scheduleUpdate(final Train item) {
		//
		final ValueWidget owner = this.owner;
		owner.execute(new ListenerTask(this, item));
	}
}
