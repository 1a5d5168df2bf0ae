/*
 * Empty adapter for two callbacks: entityChanged for any Attribute2 and blockChanged for a Block.
 * Nothing links them, so each must be overridden separately.
 */
package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.Block;

/**
 * Block events; callbacks do nothing until overridden.
 */
public abstract class EntityAdapter extends ListenerAdapter {

	/**
	 * Creates a new {@code EntityAdapter} instance.
	 */
	public EntityAdapter() {
		// nothing
	}

	public void entityChanged(Attribute2 _item) {
		// empty implementation
	}

	public void blockChanged(Block _block) {
		// empty implementation
	}

}
