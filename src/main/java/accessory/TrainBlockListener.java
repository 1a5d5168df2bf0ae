/*
 * Tells the owning train that a block was removed, both on a direct block change and when the
 * block is disposed.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.station.listeners.BaseGroupListener;

class TrainBlockListener extends BaseGroupListener {

	final Train owner;

	TrainBlockListener(final Train owner) {
		this.owner = owner;
	}

	@Override
	public void notifyDisposed(final Attribute2 block) {
		// The disposed attribute is cast, so it must be a Block.
		onBlockChanged((Block) block);
	}

	public void onBlockChanged(final Block block) {
		owner.onBlockRemoved(block);
	}

}
