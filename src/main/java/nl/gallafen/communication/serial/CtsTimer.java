/*
 * Runs a periodic callback on one dedicated thread and records when the CTS line was last reported
 * high or low. start schedules the callback and cancels any earlier schedule, while reset and
 * close cancel it and may shut the executor down. isHigh treats CTS as high for 500 ms after the
 * last high report.
 */
package nl.gallafen.communication.serial;

import app.thread.NamedThreadFactory;
import app.util.AtomicReferenceFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Timer for the Clear to Send (CTS) signal.
 */
public final class CtsTimer {
	private static Logger logger = Logger.getLogger(CtsTimer.class.getName());

	//Delay in milliseconds between runs of the timer callback
	private final int period;
	private final ScheduledExecutorService executor;
	private final AtomicReference<ScheduledFuture<?>> future;

	private volatile long ctsHighTime;
	private volatile long ctsLowTime;

	public CtsTimer(int period) {
		this.period = period;
		this.executor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.plain("CTS timer"));
		this.future = AtomicReferenceFactory.newAtomicReference();
	}

	/**
	 * Atomically swaps in the new future and cancels the previous one with interruption; returns
	 * whether a task was pending.
	 */
	private boolean cancelAndReplace(ScheduledFuture<?> another) {
		ScheduledFuture<?> fut = future.getAndSet(another);
		if (fut != null) {
			fut.cancel(true);
			return true;
		} else {
			return false;
		}
	}

	public void cancelPending() {
		cancelAndReplace(null);
	}

	public void start(Runnable timerCallback) {
		// The first run comes after 1 ms, then period milliseconds pass between the end of one run
		// and the start of the next.
		cancelAndReplace(executor.scheduleWithFixedDelay(timerCallback, 1, period, TimeUnit.MILLISECONDS));
	}

	public void recordSignal(boolean high) {
		long ts = System.currentTimeMillis();
		if (high) {
			ctsHighTime = ts;
		} else {
			ctsLowTime = ts;
		}
	}

	/**
	 * Shuts the executor down only when a task was pending. Once shut down, the executor rejects
	 * new schedules, so start cannot run again.
	 */
	public void reset() {
		if (cancelAndReplace(null)) {
			logger.finer("Shut down CTS timer");
			if (!executor.isShutdown()) {
				executor.shutdown();
			}
		}
		ctsLowTime = 0;
		ctsHighTime = 0;
	}

	public boolean isHigh() {
		// After reset ctsHighTime is 0, so the difference is huge and this returns false.
		return System.currentTimeMillis() - ctsHighTime < 500;
	}

	public void close() {
		cancelAndReplace(null);
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
	}
}
