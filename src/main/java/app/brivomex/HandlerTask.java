package app.brivomex;

/**
 * Taak die het adres met de gegeven index op de controller instelt.
 */
class HandlerTask implements Runnable {
	// ======================================================================
	// Instance variables
	final BrivoMexController owner;
	final int index;

	// ======================================================================
	// Constructors
	HandlerTask(BrivoMexController owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void run() {
		// The index is fixed at construction, so the task sets the address chosen when it was
		// created.
		owner.clearLocation(index);
	}
}
