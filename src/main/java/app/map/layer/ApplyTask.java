/*
 * Deferred task, queued by StateListener.dispatchState, that hands a control state to clearIfSame
 * on the listener's owning selection item.
 */
package app.map.layer;

import app.railway.control.ControlState;

class ApplyTask implements Runnable {
	final StateListener owner;
	final ControlState item;

	ApplyTask(StateListener owner, ControlState value) {
		this.owner = owner;
		this.item = value;
	}

	/** @see Runnable#run() */
	@Override
	public void run() {
		this.owner.owner.clearIfSame(this.item);
	}

}
