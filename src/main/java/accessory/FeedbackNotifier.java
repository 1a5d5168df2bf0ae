/*
 * Notifier that hands the feedback and occupancy fixed at construction to a turnout listener
 * through onOccupancyChanged, so each notified listener gets the same pair.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Occupancy;
import app.station.listeners.TurnoutListener;
import app.util.ImmutableSet;

class FeedbackNotifier extends ListenerNotifier<TurnoutListener> {
	final Feedback feedback;
	final Occupancy occupancy;

	FeedbackNotifier(Feedback feedback, ImmutableSet listeners, Occupancy occupancy) {
		super(listeners);
		this.feedback = feedback;
		this.occupancy = occupancy;
	}

	@Override
	protected void notifyListener(TurnoutListener listener) {
		listener.onOccupancyChanged(this.feedback, this.occupancy);
	}
}
