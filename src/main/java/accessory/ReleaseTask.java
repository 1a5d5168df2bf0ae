package accessory;

/**
 * Runs {@link InfoServer#acceptConnections()} for a server.
 */
class ReleaseTask implements Runnable {
	/** The actual server */
	final InfoServer owner;
	
	/**
	 * Initializes the task for a server.
	 */
	ReleaseTask(InfoServer owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// The task has no state beyond owner; all work happens in the server.
		owner.acceptConnections();
	}
	
}
