package app.feedback;

import java.io.IOException;

/**
 * Task that requests a range view from the session and reports I/O errors
 * to it.
 *
 */

class Mx10RetryTask implements Runnable {
	final Mx1Session owner;
	final int attempt;
	final boolean flag;

	Mx10RetryTask(final Mx1Session owner, final int attempt, final boolean flag) {
		this.owner = owner;
		this.attempt = attempt;
		this.flag = flag;
	}

	@Override
	public void run() {
		try {
			// The range length is fixed at 4 and the third argument is always true. Only attempt
			// and flag vary.
			owner.viewRange(attempt, 4, true, flag);
		} catch (IOException e) {
			// I/O failures are reported to the owner instead of escaping run.
			owner.handleIOException(e);
		}
	}
}
