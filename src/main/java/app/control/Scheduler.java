/*
 * schedule wraps each task in a TaskRunner that calls back runTask. An exception from one run is
 * therefore logged, not allowed to stop the executor's later runs of that task. shutdown stops new
 * runs and waits a given time before interrupting what is still running.
 */
package app.control;

import app.thread.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Task scheduler. Runs tasks with a fixed delay on a single thread.
 *
 */
public final class Scheduler {

	private static Logger logger = Logger.getLogger(Scheduler.class.getName());

	private final ScheduledExecutorService executor;
	
	public Scheduler(String name) {
		this(name, 7);
	}
	
	public Scheduler(String name, int priority) {
		executor = Executors.newScheduledThreadPool(1, 
				NamedThreadFactory.plain(name, priority)); 
	}

	/**
	 * Does nothing if already shut down. If the tasks do not finish within waitMillis, they are
	 * interrupted. An interrupt while waiting does the same and keeps the caller's interrupt
	 * status.
	 */
	public void shutdown(int waitMillis) {
		if (!executor.isShutdown()) {
            executor.shutdown();
            try {
				if (!executor.awaitTermination(waitMillis,
						TimeUnit.MILLISECONDS)) {
	                executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
        }
	}
	
	public void schedule(int intervalMillis, Runnable task) {
		if (task == null) {
			logger.warning("No runnable specified");
			return;
		}
		// The first run starts at once. The interval counts from the end of one run to the start
		// of the next, so a slow run delays the next one.
		executor.scheduleWithFixedDelay(new TaskRunner(this, task), 0,
				intervalMillis, TimeUnit.MILLISECONDS);
	}

	final void runTask(Runnable code) {
		try {
			code.run();
		} catch (Throwable e) {
			logger.severe("Runtime exception: " + e);
			e.printStackTrace();
		}
	}

	public boolean isShutdown() {
		return executor.isShutdown();
	}

}
