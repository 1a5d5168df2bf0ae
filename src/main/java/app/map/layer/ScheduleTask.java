package app.map.layer;

/**
 * Scheduled task that hands the flush over to the updater's executor.
 */
class ScheduleTask
		implements Runnable {
	/** The object that runs this task. */
	final DelayedUpdater executor;

	/** The objects we are scheduling for. */
	final LayerGroup task;

	/**
	 * Creates a new Task.
	 */
	ScheduleTask(final DelayedUpdater executor,
			final LayerGroup task) {
		this.executor = executor;
		this.task = task;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs on the scheduler and only passes a FlushTask to the updater's execute().
		executor.execute(new FlushTask(this));
	}
}
