/*
 * Per-train record of an initial and a current stop mode, pending reset and update flags, and at
 * most one scheduled task. The object's monitor guards all mutable state. The flags are read and
 * cleared in one step, and replacing the scheduled task cancels the previous one.
 */
package accessory;

import app.railway.control.Cancelable;
import app.railway.control.Segment;

public final class TrainState {

	private boolean resetPending;
	private boolean updatePending;
	private Cancelable scheduledTask;
	private final Segment train;
	private StopMode initialState;
	private StopMode currentState;

	public TrainState(final Segment train) {
		this.train = train;
		this.currentState = this.initialState = StopMode.NONE;
	}

	public synchronized void reset() {
		this.resetPending = false;
		this.updatePending = false;
		clearStates();
		cancelTask();
	}

	public void setScheduledTask(Cancelable task) {
		synchronized (this) {
			// Swaps the task under the lock but cancels the old one outside it, so cancel(true)
			// never runs while this monitor is held. Passing null just cancels the current task.
			final Cancelable previous = this.scheduledTask;
			this.scheduledTask = task;
			task = previous;
		}
		if (task != null) {
			task.cancel(true);
		}
	}

	public void describe(final StringBuilder sb) {
		sb.append("Train=");
		sb.append(train.getName());
	}

	public synchronized boolean changeState(final StopMode state) {
		// From NONE only an entry mode is accepted. After that a mode must be later than the
		// current one, otherwise false is returned and the state stays.
		if (this.currentState.isNone()) {
			if (!state.isEntry()) {
				return false;
			}
		} else {
			if (!state.isLaterThan(this.currentState)) {
				return false;
			}
		}
		this.currentState = state;
		return true;
	}

	public synchronized void clearStates() {
		this.initialState = StopMode.NONE;
		this.currentState = StopMode.NONE;
	}

	public synchronized void setStates(final StopMode state) {
		this.initialState = state;
		this.currentState = state;
	}

	public void cancelTask() {
		setScheduledTask((Cancelable) null);
	}

	public synchronized StopMode getInitialState() {
		return initialState;
	}

	public Segment getTrain() {
		return train;
	}

	/**
	 * Returns the flag and clears it in one locked step, so only one caller sees a given true.
	 */
	public synchronized boolean consumeUpdateFlag() {
		final boolean result = updatePending;
		this.updatePending = false;
		return result;
	}

	public synchronized boolean isUpdatePending() {
		return updatePending;
	}

	public synchronized boolean consumeResetFlag() {
		final boolean result = resetPending;
		this.resetPending = false;
		return result;
	}

	public synchronized void markUpdatePending() {
		this.updatePending = true;
	}

	public synchronized void requestReset() {
		this.resetPending = true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		describe(sb);
		return sb.toString();
	}

}
