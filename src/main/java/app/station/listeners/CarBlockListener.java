/*
 * Empty adapter pairing a handler for any Attribute2 with a handler for a Block. A subclass
 * overrides either one and leaves the other a no-op.
 */
package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.Block;

/**
 * Block events of cars; callbacks do nothing until overridden.
 */
public abstract class CarBlockListener extends ListenerAdapter {

	/**
	 * Creates a new {@code CarBlockListener} instance.
	 */
	public CarBlockListener() {
		// nothing
	}

	public void handleObject(Attribute2 _item) {
		// empty implementation
	}

	public void handleBlockCar(Block _block) {
		// empty implementation
	}

}
