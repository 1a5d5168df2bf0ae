/*
 * Signal item that follows an end-state feedback entry through an event adapter; when the tracked
 * entry is reversed, the signal takes its target state through scheduleState. Changes to
 * END_STATE_FEEDBACK swap the tracked entry, adapter callbacks re-check the current entry, and
 * dispose detaches the adapter before the parent cleans up.
 */
package accessory;

import app.railway.control.LayoutProperty;
import app.railway.control.RollingStock;
import app.railway.control.Signal;
import app.railway.control.Aspect2;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FeedbackSignal extends SignalItem {
	private static final Logger logger = Logger.getLogger(FeedbackSignal.class.getName());

	private final AccessoryEventAdapter feedbackTracker = new AccessoryEventAdapter(new FeedbackStateListener(this));

	public FeedbackSignal(String id,String name,Aspect2 mode, Signal lane) {
		super(id,name,mode,lane);
	}

	private void updateFeedback(RollingStock oldFeedback, RollingStock newFeedback) {
		// The adapter is moved from the first entry to the second and reports whether anything
		// changed; only then is the reversed state applied.
		if (feedbackTracker.swap (oldFeedback, newFeedback)) {
			setFeedbackActive (newFeedback != null && newFeedback.isReversed());
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Feedback changed for signal " + getName());
			}
		}
	}

	@Override
	protected void firePropertyChanged(LayoutProperty property, Object newValue) {
		switch (property) {
		case END_STATE_FEEDBACK:
			// The changed value is passed as the first argument of updateFeedback and the current
			// rolling stock as the second.
			updateFeedback((RollingStock) newValue, getRollingStock());
			break;
		}
		super.firePropertyChanged(property, newValue);
	}

	@Override
	public void dispose() {
		// The adapter's listeners are cleared before the parent disposes, so it stops calling back
		// into this signal.
		feedbackTracker.clearListeners();
		super.dispose();
	}

	protected void onCurrentFeedbackChanged(RollingStock entry) {
		// Callbacks for any entry other than the current rolling stock are ignored.
		if (entry == getRollingStock()) {
			setFeedbackActive (entry.isReversed());
		}
	}

	/**
	 * An active end-state feedback reports that the signal shows the aspect it was switched to,
	 * so that aspect becomes its state (through the owner, as a turntable's ready feedback does).
	 */
	private void setFeedbackActive(boolean active) {
		if (active) {
			// An inactive feedback does nothing; the state is not reverted.
			scheduleState(getTargetState());
		}
	}

	protected void onCurrentFeedbackCleared(RollingStock entry) {
		if (entry == getRollingStock()) {
			setRollingStock(null);
		}
	}
}
