/*
 * Posted by ItemListener on a train change; when run it focuses the group on the block state's
 * active block, then starts the group.
 */
package app.map.layer;

import app.railway.control.Block;

class RefreshTask implements Runnable {
	final ItemListener owner;
	final Block item;

	RefreshTask(ItemListener owner, Block value) {
		this.owner = owner;
		this.item = value;
	}

	/** @see Runnable#run() */
	@Override
	public void run() {
		Block train = this.item;

		this.owner.group.setFocus(train.getState().getActiveBlock());
		this.owner.group.start();
	}

}
