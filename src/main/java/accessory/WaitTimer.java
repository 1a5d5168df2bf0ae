/*
 * Computes elapsed time as now minus start minus the summed pauses. Pauses accumulate in an
 * AtomicLong, so addPause can be called from several threads. run is left to subclasses.
 */
package accessory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the time elapsed since a start time, excluding recorded pauses.
 */
public abstract class WaitTimer implements Runnable {

	private final long startTime;
	private final AtomicLong pausedMillis;

	public WaitTimer() {
		// Starts from the construction time.
		this(System.currentTimeMillis());
	}

	public WaitTimer(long from) {
		startTime = from;
		pausedMillis = new AtomicLong();
	}

	public long getPausedTime() {
		return pausedMillis.get();
	}

	public void addPause(long ms) {
		pausedMillis.addAndGet(ms);
	}

	public long getElapsedTime() {
		// Example: start 1000, now 6000 and 1500 paused gives 3500; the result goes negative if
		// the pauses exceed the wall time.
		return System.currentTimeMillis() - startTime - pausedMillis.get();
	}

	@Override
	public String toString() {
		return "Wait start=" + startTime + ", pause=" + getPausedTime();
	}

}
