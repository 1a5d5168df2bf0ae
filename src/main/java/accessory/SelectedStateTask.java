/*
 * Runnable that, when run, calls onStateCleared with the captured state on each listener of the
 * feedback. It uses the listener set as it stands at run time, not at construction.
 */
package accessory;

import app.railway.control.TimedValue;
import app.station.listeners.TurnoutListener;

/**
 * Tells the listeners of a feedback its new selected state; run on the feedback's executor.
 */
class SelectedStateTask implements Runnable {

	final Feedback owner;
	final TimedValue state;

	SelectedStateTask(Feedback owner, TimedValue state) {
		this.owner = owner;
		this.state = state;
	}

	@Override
	public void run() {
		for (TurnoutListener listener : owner.getListenerSet()) {
			listener.onStateCleared(owner, state);
		}
	}
}
