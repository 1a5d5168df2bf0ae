package accessory;

/**
 * Runs {@link InfoServer#serveInfoRequests()} for a server.
 */
class FlushTask implements Runnable {
	/** The actual server */
	final InfoServer owner;
	
	/**
	 * Initializes the task for a server.
	 */
	FlushTask(InfoServer owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// The task has no state beyond owner; all work happens in the server.
		owner.serveInfoRequests();
	}
	
}
