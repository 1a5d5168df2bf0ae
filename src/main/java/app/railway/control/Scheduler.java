package app.railway.control;

/**
 * Interface representing a timer service.
 * 
 * 
 */
public interface Scheduler {

	/**
	 * Schedule a repeating task at a fixed rate.
	 * 
	 * @param command
	 *            the task to schedule
	 * @param delay
	 *            the delay before the first run
	 * @param frequency
	 *            the period between runs
	 * @return a cancelable task
	 */
	Cancelable scheduleAtFixedRate(Runnable command, long delay, long frequency);

	/**
	 * Schedule a repeating task with a fixed delay between runs.
	 * 
	 * @param command
	 *            the task to schedule
	 * @param initialDelay
	 *            the initial delay
	 * @param delay
	 *            the delay between finish and next start of the task
	 * @return a cancelable task
	 */
	Cancelable scheduleWithFixedDelay(Runnable command, long initialDelay, long delay);

	/**
	 * Use like ExecutorService.execute(command).
	 * 
	 * @param command
	 *            the task to add immediately to the scheduler queue
	 */
	void execute(Runnable command);

	/**
	 * Shutdown the scheduler. 
	 */
	void shutdown();
	
	/**
	 * Schedule task to run after delay.
	 * 
	 * @param command
	 *            the task to schedule
	 * @param delay
	 *            the delay before the run
	 * @return cancellable
	 */
	Cancelable schedule(Runnable command, long delay);
}
