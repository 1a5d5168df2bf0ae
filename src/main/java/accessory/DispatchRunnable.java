/*
 * Deferred task that reports HttpStatus.NONE for one control block to the dispatcher when run.
 */
package accessory;

import app.control.ControlInterface;
import app.util.HttpStatus;

class DispatchRunnable implements Runnable {
	final InterfaceManager dispatcher;
	final ControlInterface block;
	
	DispatchRunnable(InterfaceManager dispatcher, ControlInterface block) {
		this.dispatcher = dispatcher;
		this.block = block;
	}
	
	@Override
	public void run() {
		// Activity is checked when the task runs, not when it is built, so a block deactivated in
		// between gets no report.
		if (block.isActive()) {
			dispatcher.onStatus(block, HttpStatus.NONE);
		}
	}
}
