/*
 * Forwards RollingStock events to a TrackRoute: a state change becomes an on/off flag for
 * handleFeedback, and a removal calls clearIfOwned.
 */
package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class FeedbackListenerAdapter extends EmptyLocListener {

	final TrackRoute owner;

	FeedbackListenerAdapter(TrackRoute m) {
		this.owner = m;
	}

	@Override
	public void onStateChanged(RollingStock item, TimedValue value) {
		owner.handleFeedback(item, value.isOn());
	}
	@Override
	public void onRemoved(RollingStock item) {
		owner.clearIfOwned(item);
	}
}
