package app.feedback;

/**
 * Task that lets the session check for events.
 */

class Mx10SessionTask implements Runnable {
	final Mx1Session owner;

	Mx10SessionTask(final Mx1Session owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Each run makes exactly one event check on the owner.
		owner.checkEvents();
	}
}
