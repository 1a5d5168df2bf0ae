/*
 * Deferred step that calls the panel's onRemoved with the route; the panel unsets its selection
 * only if it still shows that same route.
 */
package app.map.layer;

import app.railway.control.Route;

class ControlUpdateTask implements Runnable {

	final ControlListener2 owner;
	final Route update;

	ControlUpdateTask(final ControlListener2 owner, final Route update) {
		this.owner = owner;
		this.update = update;
	}

	@Override
	public void run() {
		//
		owner.panel.onRemoved(update);
	}
}
