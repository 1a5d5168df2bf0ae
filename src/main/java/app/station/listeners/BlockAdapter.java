package app.station.listeners;

import app.railway.control.Block2;

/**
 * Booster block events; callbacks do nothing until overridden.
 */
public abstract class BlockAdapter extends ListenerAdapter {

	/**
	 * Creates a new {@code BlockAdapter} instance.
	 */
	public BlockAdapter() {
		// nothing
	}

	public void onBlockAdded(Block2 _block) {
		// empty implementation
	}

	public void onBlockRemoved(Block2 _block) {
		// empty implementation
	}

}
