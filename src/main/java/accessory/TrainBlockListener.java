package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.station.listeners.EmptyListener;

class TrainBlockListener extends EmptyListener {

	final Train owner;

	TrainBlockListener(final Train owner) {
		this.owner = owner;
	}

	@Override
	public void onAttributeChanged(final Attribute2 block) {
		// Every attribute passed here must be a Block; it is handled as a block change.
		onBlockChanged((Block) block);
	}

	@Override
	public void onBlockChanged(final Block block) {
		owner.handleBlock(block);
	}

}
