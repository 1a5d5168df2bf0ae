/*
 * Forwards state changes and removals of the current feedback to the owning FeedbackSignal. Every
 * other event keeps EmptyLocListener's behaviour.
 */
package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class FeedbackStateListener extends EmptyLocListener {

	final FeedbackSignal owner;

	FeedbackStateListener(final FeedbackSignal owner) {
		this.owner = owner;
	}

	@Override
	public void onStateChanged(final RollingStock bstate, final TimedValue newVal) {
		owner.onCurrentFeedbackChanged(bstate);
	}

	@Override
	public void onRemoved(final RollingStock content) {
		owner.onCurrentFeedbackCleared(content);
	}

}
