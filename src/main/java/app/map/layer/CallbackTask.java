/*
 * When run, clears the booster step's block, but only if that same block is still bound.
 */
package app.map.layer;

import app.railway.control.Block2;

class CallbackTask implements Runnable {
	final BoosterListener listener;
	final Block2    block;

	CallbackTask(BoosterListener listener, Block2 block) {
		this.listener = listener;
		this.block    = block;
	}

	@Override
	public void run() {
		listener.booster.clearIfCurrent(block);
	}
}
