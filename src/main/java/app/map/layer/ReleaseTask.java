/*
 * Posted by ItemListener when a block is disposed; when run it reports that block as removed to
 * the group.
 */
package app.map.layer;

import app.railway.control.Block;

class ReleaseTask implements Runnable {
	final ItemListener owner;
	final Block item;

	ReleaseTask(ItemListener owner, Block value) {
		this.owner = owner;
		this.item = value;
	}

	/** @see Runnable#run() */
	@Override
	public void run() {
		this.owner.group.onRemoved(this.item);
	}

}
