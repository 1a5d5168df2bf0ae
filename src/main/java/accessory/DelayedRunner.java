/*
 * Sleeps for delay milliseconds, then runs the task on this same thread.
 */
package accessory;

/**
 * Runs a task once after a delay, on its own thread; used by AbstractPropertyHolder.schedule
 * when the item has no scheduler.
 */
class DelayedRunner extends Thread {
	final AbstractPropertyHolder<?, ?, ?, ?> owner;
	final long delay;
	final Runnable task;

	DelayedRunner(AbstractPropertyHolder<?, ?, ?, ?> owner, long delay, Runnable task) {
		// Each instance is a new thread that runs only once start is called; a negative delay
		// makes Thread.sleep throw IllegalArgumentException, which ends the thread without running
		// the task.
		super("Scheduled task");
		this.owner = owner;
		this.delay = delay;
		this.task = task;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// An interrupted wait drops the task.
			return;
		}
		task.run();
	}
}
