/*
 * A ListenerNotifier THAT CALLS onAdded(source, index) ON EACH FeedbackListener IT IS GIVEN.
 * EventSource QUEUES IT FOR BEGIN EVENTS ...
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.FeedbackListener;
import app.util.ImmutableSet;

class ItemUpdateTask2 extends ListenerNotifier<FeedbackListener> {
	final EventSource source;
	final int index;
	
	ItemUpdateTask2(EventSource source, ImmutableSet<FeedbackListener> items, int index) {
		super(items);
		
		this.source = source;
		this.index  = index;
	}
	
	@Override
	protected void notifyListener(FeedbackListener item) {
		item.onAdded(source, index);
	}
}
