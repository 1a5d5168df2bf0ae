/*
 * Adds to BaseGroupListener one more no-op hook, dispatchItem, which takes a single Block.
 * Everything else is inherited, including the forwarding of property changes to
 * onAttributeChanged.
 */
package app.station.listeners;

import app.railway.control.Block;

/**
 * Listener on one block whose callbacks do nothing until overridden (BaseGroupListener's);
 * dispatchItem is where a subclass lets a disposed block go.
 */
public abstract class EmptyBlockListener extends BaseGroupListener {

	/**
	 * Creates a new {@code EmptyBlockListener} instance.
	 */
	public EmptyBlockListener() {
		// nothing
	}

	public void dispatchItem(Block _block) {
		// empty implementation
	}

}
