/*
 * When run, passes one feedback and its reading to each listener in the feedback's set, as that
 * set stands at run time rather than when the task was created.
 */
package accessory;

import app.railway.control.TimedValue;
import app.station.listeners.TurnoutListener;

/**
 * Tells the listeners of a feedback its new active state (the reading); run on the feedback's
 * executor.
 */
class ActiveStateTask implements Runnable {

	final Feedback owner;
	final TimedValue state;

	ActiveStateTask(Feedback owner, TimedValue state) {
		this.owner = owner;
		this.state = state;
	}

	@Override
	public void run() {
		for (TurnoutListener listener : owner.getListenerSet()) {
			listener.onStateChanged(owner, state);
		}
	}
}
