/*
 * Deferred step that calls the ValueWidget's onValueRemoved, which unsets the train only if the
 * widget still shows that same one.
 */
package app.map.layer;

import app.railway.control.Train;

class ListenerTask implements Runnable {

	final ListenerAdapter2 owner;
	final Train item;

	ListenerTask(final ListenerAdapter2 owner, final Train item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		//
		owner.owner.onValueRemoved(item);
	}
}
