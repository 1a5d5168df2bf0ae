/*
 * Deferred removal step: when run, it passes the removed item to the BlockController's
 * clearIfCurrent through the listener's owner field.
 */
package app.map.layer;

import app.railway.control.RollingStock;

class ItemTask implements Runnable {

	final ConfigListener owner;
	final RollingStock item;

	ItemTask(final ConfigListener owner, final RollingStock item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		//
		owner.owner.clearIfCurrent(item);
	}
}
