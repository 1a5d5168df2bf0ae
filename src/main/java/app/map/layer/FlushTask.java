package app.map.layer;

/**
 * Used as a buffer to the real delayed {@code Runnable}.
 */
class FlushTask
		implements Runnable {
	/** The task that created this one. */
	final ScheduleTask owner;

	/**
	 * Creates a new Task.
	 */
	FlushTask(final ScheduleTask owner) {
		this.owner = owner;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The pending handle is dropped before notifying, so an update() raised during
		// notification schedules a new task.
		owner.executor.startTicking();
		owner.task.notifyListeners();
	}
}
