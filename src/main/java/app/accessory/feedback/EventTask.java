package app.accessory.feedback;

import app.railway.control.Block;

/**
 * EventTask passes a block change to the owner.
 */
class EventTask implements Runnable {

	final BlockLinker owner;
	final Block event;

	/**
	 * Captures the owner and block so the change can be handed on as a Runnable.
	 */
	EventTask(BlockLinker owner, Block event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	public void run() {
		owner.onBlockWiredChanged(event);
	}
}
