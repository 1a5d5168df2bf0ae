/*
 * Notifier task that tells each FeedbackListener in the given set that the entry at index was
 * removed from the source.
 */
package accessory;

import app.station.listeners.FeedbackListener;
import app.railway.control.ListenerNotifier;
import app.util.ImmutableSet;

class IndexTask extends ListenerNotifier<FeedbackListener> {

	final EventSource e;
	final int index;

	IndexTask(EventSource l, ImmutableSet c, int index) {
		super(c);
		this.e = l;
		this.index = index;
	}

	@Override
	protected void notifyListener(FeedbackListener c) {

		c.onRemoved(e, index);
	}
}
