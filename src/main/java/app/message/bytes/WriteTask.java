package app.message.bytes;

import app.queue.WorkSource;

/**
 * Task provádějící proces zápisu zpráv.
 */
class WriteTask extends WorkSource {
	
	/** Nadřízený objekt zapisovače. */
	final MessageWriter owner;

	/**
	 * Konstruktor.
	 * @param owner vlastník
	 */
	WriteTask(MessageWriter owner) {
		this.owner = owner;
	}

	/**
	 * Je-li příznak nastaven, odešle zprávy zbylé ve frontě.
	 * 
 	 * @see app.queue.WorkSource#finish(boolean)
	 */
	@Override
	public void finish(boolean interrupted) {
		// Only an interrupted stop writes out the messages still queued, in the stopping thread.
		if (interrupted) {
		    owner.drainQueue();
		}
	}

	/**
	 * @see app.queue.WorkSource#takeNext()
	 */
	@Override
	public boolean takeNext() throws InterruptedException {
		// Returns false after a failed write.
		return owner.flushPending();
	}

}
