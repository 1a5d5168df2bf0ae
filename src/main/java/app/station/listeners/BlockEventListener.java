/*
 * Empty adapter for two callbacks, one taking any Attribute2 item and one taking a Block. A
 * subclass overrides whichever it receives.
 */
package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.Block;

/**
 * Block events; callbacks do nothing until overridden.
 */
public abstract class BlockEventListener extends ListenerAdapter {

	/**
	 * Creates a new {@code BlockEventListener} instance.
	 */
	public BlockEventListener() {
		// nothing
	}

	public void onEvent(Attribute2 _item) {
		// empty implementation
	}

	public void handleBlock(Block _block) {
		// empty implementation
	}

}
