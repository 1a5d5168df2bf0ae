/*
 * Re-announces a feedback to each listener by calling onStateChanged with the feedback and its
 * previous state; ListenerNotifier walks the listener set given at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.TurnoutListener;
import app.util.ImmutableSet;

/**
 * Tells the listeners of a feedback that it was wired or unwired (Feedback.setActive): whether
 * its reading counts changed, so each listener gets the active reading again.
 */
class WiredStateTask extends ListenerNotifier<TurnoutListener> {
	final Feedback feedback;

	WiredStateTask(Feedback feedback, ImmutableSet listeners) {
		super(listeners);
		this.feedback = feedback;
	}

	@Override
	protected void notifyListener(TurnoutListener listener) {
		listener.onStateChanged(this.feedback, this.feedback.getPreviousState());
	}
}
