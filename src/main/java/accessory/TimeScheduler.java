package accessory;

import app.railway.control.Cancelable;
import app.railway.control.Scheduler;
import app.railway.control.TimeConfig;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Active implementation of the virtual clock. Maintains a current timestamp and
 * automatically increases it by scheduling a recurring task.
 */
public final class TimeScheduler extends AbstractController {

	/** Initiates scheduled time increments. */
	private final Scheduler scheduler;
	
	/** Reference to the currently running scheduler or {@code null}. */
	private final AtomicReference<Cancelable> pending;
	
	/**
	 * Initializes the time scheduler.
	 * @param host common task owner
	 */
	public TimeScheduler(TaskHost host) {
		super(host);
		this.scheduler = ScheduledExecutor.create("Time scheduler");
		this.pending = new AtomicReference<>();
	}
	
	/**
	 * Maps the speed factor onto the time steps used for scheduler events,
	 * to limit the clock updates at high factors.
	 */
	private static int stepFor(int factor) {
		// Coarser steps at high factors keep the update rate down. For example, factor 30 steps by
		// 5.
		if (factor <= 10) {
			return 1;
		} else if (factor <= 20) {
			return 2;
		} else if (factor <= 50) {
			return 5;
		} else if (factor <= 100) {
			return 10;
		} else {
			return 15;
		}
	}

	@Override
	public void setTimeValue(int timePrecise) {
		TimeConfig config = getConfig();
		int factor = config.getFactor();
		if (timePrecise >= 0) {
			int step = stepFor(factor);
			if (step > 1) {
				// Rounds down to a multiple of the step: step 5 turns 137 into 135.
				timePrecise = timePrecise / step * step;
			}
			timePrecise = config.scale(timePrecise);
		}
		if (setTimeIfChanged(timePrecise)) {
			// A negative time stops the clock task. Otherwise a task starts only if none runs yet.
			if (timePrecise < 0) {
				this.replaceTask(null);
			} else if (this.pending.get() == null) {
				this.scheduleNext(factor);
			}
		}
	}
	
	/**
	 * Stores the given task as the currently active task,
	 * cancelling the predecessor if necessary.
	 */
	void replaceTask(Cancelable task) {
		// getAndSet hands the old task to exactly one caller, so each task is cancelled at most
		// once.
		Cancelable oldTask = this.pending.getAndSet(task);
		if (oldTask != null) {
			oldTask.cancel(true);
		}
	}

	@Override
	public void setPaused(boolean paused) {
		this.updatePaused(paused);
	}

	@Override
	public void setConfig(TimeConfig config) {
		if (updateConfig(config) && this.pending.get() != null) {
			int factor = config.getFactor();
			// scheduleNext replaces the running task, so the new rate takes effect without a
			// second task.
			this.scheduleNext(factor);	// Applies the new speed factor
		}
	}

	void notifyTimeChanged(int centisCount) {
		if (this.isPaused()) {
			return;
		}
		int time = getTimeValue();
		// A negative time means the clock has not started.
		if (time < 0) {
			return;	// Not started
		}
		if (!this.getClock().isRunning()) {
			return;
		}
		setTimeIfChanged(getConfig().scale(time + centisCount));
	}

	@Override
	public void close() {
		// The pending task is cancelled before its executor shuts down.
		this.replaceTask(null);
		this.scheduler.shutdown();
		super.close();
	}

	void scheduleNext(int speedFactor) {
		int step = stepFor(speedFactor);
		// Factor 30 gives step 5 and a period of 5 * 1000 / 30 = 166. The factor must be positive.
		int period = step * 1000 / speedFactor;
		
		int time = this.getTimeValue();
		int offset = time % step;
		// Aligns the time up to the step grid: 137 with step 5 becomes 140.
		if (offset > 0)
			this.setTimeIfChanged(time + step - offset);
		Scheduler s = this.getHistory();
		IndexedRunnable task = new IndexedRunnable(this, step);
		Cancelable task2 = s.scheduleAtFixedRate(task, period, period);
		this.replaceTask(task2);
	}

	/** {@inheritDoc}	This override returns the active time scheduler. */
	@Override
	public Scheduler getHistory() {
		return this.scheduler;
	}

}
