/*
 * Task that reports a locomotive's new Direction to the listeners in the given set through
 * onDirectionChanged. The owner and direction are captured when the task is created, so later
 * changes do not alter what is reported.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

/**
 * Running direction dispatch task
 * 
 * 
 */
class ModeDispatchTask extends ListenerNotifier<SensorListener> {
	final AbstractLocomotive owner;
	final Direction mode;

	ModeDispatchTask(AbstractLocomotive owner, ImmutableSet listeners,
			Direction mode) {
		super(listeners);
		this.owner = owner;
		this.mode = mode;
	}

	@Override
	protected void notifyListener(SensorListener listener) {
		listener.onDirectionChanged(owner, mode);
	}

}
