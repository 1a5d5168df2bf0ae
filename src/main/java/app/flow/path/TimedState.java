/*
 * Holds a value in an atomic reference and runs onStateChanged with the current value when a task
 * scheduled on the scheduler fires. One pending task is tracked: scheduling again, setState,
 * cancel or a successful transition cancels the earlier one, and the delayed transition schedules
 * a fresh run on success. cancel also restores the initial value.
 */
package app.flow.path;

import app.railway.control.Cancelable;
import app.railway.control.Scheduler;

import java.util.concurrent.atomic.AtomicReference;

public abstract class TimedState<E> implements Runnable {

	private final AtomicReference<E> state;
	private final AtomicReference<Cancelable> pendingTask;
	private final Scheduler scheduler;
	private final E initial;

	public TimedState(Scheduler scheduler, E initial) {
		this.state = new AtomicReference<E>(initial);
		this.pendingTask = new AtomicReference<Cancelable>();
		this.scheduler = scheduler;
		this.initial = initial;
	}

	private void cancelPending(Cancelable nextTask) {
		// The new task is swapped in before the old one is cancelled, so this caller never cancels
		// the task it just installed.
		final Cancelable pendingTask = this.pendingTask.getAndSet(nextTask);
		if (pendingTask != null) {
			pendingTask.cancel(false);
		}
	}

	public final void cancel() {
		this.state.set(initial);
		cancelPending(null);
	}

	public final void schedule(long delay) {
		Cancelable nextTask = scheduler.schedule(this, delay);
		cancelPending(nextTask);
	}

	protected abstract void onStateChanged(E state);

	public final void schedule(E state, long delay) {
		this.state.set(state);
		schedule(delay);
	}

	/**
	 * Argument order differs: this overload takes next before current, while the delayed one takes
	 * current before next.
	 */
	public final boolean transition(E next, E current) {
		if (this.state.compareAndSet(current, next)) {
			// On success any pending run is cancelled, so no timed callback follows this change.
			cancelPending(null);
			return true;
		}
		return false;
	}

	public final boolean transition(E current, E next, int delay) {
		if (this.state.compareAndSet(current, next)) {
			// Only a successful compare-and-set schedules; a stale current value leaves both state
			// and pending task untouched.
			schedule(delay);
			return true;
		}
		return false;
	}

	public final E getInitial() {
		return initial;
	}

	public final void setState(E state) {
		this.state.set(state);
		cancelPending(null);
	}

	public final E getState() {
		return this.state.get();
	}

	@Override
	public final void run() {
		// Clearing the pending slot first stops a later cancelPending from cancelling the task
		// already running.
		pendingTask.set(null);
		onStateChanged(getState());
	}

	@Override
	public String toString() {
		return "State=" + getState() + ", initial=" + getInitial();
	}

}
