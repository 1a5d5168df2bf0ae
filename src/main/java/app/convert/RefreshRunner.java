/*
 * Carries one task to EcosController.refreshDone, which clears its pending mark before running it,
 * so later refresh calls schedule it again.
 */
package app.convert;

/**
 * Runs a refresh task of the ECoS session once it is due; until then further requests for the
 * same task are dropped.
 */
class RefreshRunner implements Runnable {
	final EcosController owner;
	final Runnable task;

	RefreshRunner(EcosController owner, Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		owner.refreshDone(task);
	}
}
