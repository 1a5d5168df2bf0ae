/*
 * Lets the Scheduler's executor run a Runnable by passing each run to the owner's runTask, where
 * exceptions are caught.
 */
package app.control;

import java.util.TimerTask;

class TaskRunner extends TimerTask {
	
	final Scheduler owner;
	final Runnable task;
	
	TaskRunner(Scheduler that, Runnable code) {
		owner = that;
		task = code;
	}
	
	@Override
	public void run() { owner.runTask(task); }

}
