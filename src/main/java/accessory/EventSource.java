/*
 * HOLDS A SYNCHRONIZED LIST OF FeedbackListener OBJECTS. BEGIN AND END EVENTS FOR AN INDEX ARE
 * QUEUED ON EventDispatcher AS SEPARATE TASKS, EACH BUILT FROM pending.snapshot() TAKEN AT QUEUE
 * TIME ...
 */
package accessory;

import app.railway.control.ChildList;
import app.railway.control.EventDispatcher;
import app.station.listeners.FeedbackListener;
import app.util.ImmutableSet;
import app.util.SynchronizedList;

public abstract class EventSource implements ChildList {
	private final SynchronizedList<FeedbackListener> pending;
	
	/**
	 * PROTECTED AND NOT FINAL, SO SUBCLASSES CAN REPLACE THE MANAGER ...
	 */
	protected BlockManagerListener queue;
	
	protected EventSource(BlockManagerListener manager) {
		pending = SynchronizedList.empty();
		
		this.queue = manager;
	}
	
	ImmutableSet<FeedbackListener> getQueue() {return pending.snapshot();}
	
	protected final void queueBeginEvent(int index) {EventDispatcher.execute(new ItemUpdateTask2(this, getQueue(), index));}
	protected final void queueEndEvent(int index) {EventDispatcher.execute(new IndexTask(this, getQueue(), index));}
}
