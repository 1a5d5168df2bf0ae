/*
 * Wraps a task so that, when the scheduler fires, the task goes through the owning PanelWidget's
 * execute instead of running on the scheduler directly.
 */
package app.map.layer;

class DelayedRunnable implements Runnable {

	final PanelWidget owner;
	final Runnable task;

	DelayedRunnable(final PanelWidget owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		//
		owner.execute(task);
	}
}
