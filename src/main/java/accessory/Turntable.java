/*
 * Turntable that moves one slot at a time toward a target position and tracks an end-state
 * feedback. fireStateChanging finishes at once when the target step is already reached. Otherwise,
 * when the turntable cannot advance and getLength is positive, it starts a repeating SweepTask.
 * isProgrammedMode advances one step per call and ends the pending repeat once the next step is
 * the target. pendingTask holds at most one scheduled task, and every new or cleared task cancels
 * the previous one.
 */
package accessory;

import app.railway.control.DecoderProtocol;
import app.railway.control.TurntablePosition;
import app.railway.control.RollingStock;
import app.railway.control.Cancelable;
import app.railway.control.Scheduler;
import app.railway.control.LayoutProperty;
import app.railway.control.StateValue;
import app.control.ControlInterface;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

final public class Turntable extends TurntableSwitch {

	private static final Logger logger = Logger.getLogger(Turntable.class.getName());
	private final AtomicReference<Cancelable> pendingTask = new AtomicReference<Cancelable>();
	private final AccessoryEventAdapter feedbackTracker = new AccessoryEventAdapter(new SensorEventAdapter(this));

	protected Turntable(String name, String description, DecoderProtocol protocol, TurntablePosition state) {
		super(name, description, protocol, state);
	}

	@Override
	public boolean updateStates(StateValue p) {
		// Any stepping still scheduled is stopped before new states are applied.
		cancelPending(null);
		return super.updateStates(p);
	}

	@Override
	public void dispose() {
		feedbackTracker.clearListeners();
		super.dispose();
	}

	protected void onFeedbackReady(RollingStock train) {
		// Reaches the target only when the ready train is the current feedback and is reversed.
		if (train == getFeedback() && train.isReversed())
			scheduleState(getPosition2());
	}

	protected void onFeedbackRemoved(RollingStock train) {
		if (train == getFeedback())
			addFeedback((RollingStock) null);
	}

	private void feedbackChanged(RollingStock previous, RollingStock current) {
		// Logs only when the tracker reports that the swap changed something.
		if (feedbackTracker.swap(previous, current) && logger.isLoggable(Level.FINER))
			logger.finer("Feedbacks changed for turntable " + getName());
	}

	private void cancelPending(Cancelable pending) {
		// Atomically swaps in the new task and cancels the old one without interrupting it;
		// passing null only cancels.
		Cancelable current = pendingTask.getAndSet(pending);
		if (current != null)
			current.cancel(false);
	}

	private boolean isReady() {
		ControlInterface c = getDecoder();
		return c != null && c.isActive();
	}

	private boolean canAdvance() {
		return isReady() && getTrackData().isExtended();
	}

	private boolean isBusy2() {
		return isReady() && (!getTrackData().isKnown() || getFeedback() != null);
	}

	/**
	 * Synchronized so two callers cannot interleave the scheduling and the swap into pendingTask.
	 * Does nothing when there is no scheduler.
	 */
	private synchronized void scheduleAfter(int i) {
		Scheduler s = getScheduler();
		if (s != null) {
			SweepTask sweeper = new SweepTask(this);
			long delay = i;
			// The same value is used as the initial delay and the period, both in milliseconds.
			cancelPending(s.scheduleWithFixedDelay(sweeper, delay, delay));
		}
	}

	// Moves one step toward the target position and finishes once it is reached.
	void isProgrammedMode() {
		TurntablePosition target = getPosition2();
		TurntablePosition state = getState();

		int p1 = state.getStep();
		int p2 = target.getStep();

		if (p1 == p2) {
			cancelPending(null);
			return;
		}
		int steps = getSpec().getSlotCount();

		boolean clockwise = target.isClockwise();

		// Adding steps before the modulo keeps the result non-negative. With 24 slots, step 23
		// going clockwise gives (23+1+24)%24 = 0, and step 0 going counter-clockwise gives
		// (0-1+24)%24 = 23.
		int p = (p1 + (clockwise ? 1 : -1) + steps) % steps;

		if (p == p2) {
			cancelPending(null);
			// The final state is applied only when the turntable is not busy, meaning the track
			// state is known and no feedback is set.
			if (!isBusy2())
				scheduleState(target);
		} else {
			notifyState(TurntablePosition.of(p, clockwise));
		}
	}

	@Override
	protected void fireStateChanging() {
		super.fireStateChanging();
		TurntablePosition target = getPosition2();
		TurntablePosition state = getState();

		if (target.getStep() == state.getStep())
			handleState(target);
		else if (!canAdvance()) {
			// A zero or negative length schedules nothing, so no stepping starts.
			int wait = getLength();
			if (wait > 0) {
				scheduleAfter(wait);
			}
		}
	}

	@Override
	protected void firePropertyChanged(LayoutProperty property, Object object) {
		switch (property) {
		case END_STATE_FEEDBACK:
			// The object is the previous feedback, and getFeedback already returns the new one.
			feedbackChanged((RollingStock) object, getFeedback());
			break;
		default:
		}
		super.firePropertyChanged(property, object);
	}
}
