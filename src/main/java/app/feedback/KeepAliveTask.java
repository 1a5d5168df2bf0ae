/*
 * Each run makes one sendKeepAlive call on the FeedbackChannel given at construction.
 */
package app.feedback;

/**
 * The task that periodically tells the Mx10 that this channel is still there.
 */
class KeepAliveTask implements Runnable {

	final FeedbackChannel owner;

	KeepAliveTask(FeedbackChannel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.sendKeepAlive();
	}
}
