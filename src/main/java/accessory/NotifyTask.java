/*
 * Runs a connection callback for one control interface as a Runnable; if onConnect throws an
 * IOException, it goes to that callback's onError together with the same interface.
 */
package accessory;

import app.control.ConnectionListener;
import app.control.ControlInterface;

import java.io.IOException;

class NotifyTask implements Runnable {
	final BaseController owner;
	final ConnectionListener callback;
	final ControlInterface session;

	NotifyTask(BaseController owner, ConnectionListener callback, ControlInterface session) {
		this.owner = owner;
		this.callback = callback;
		this.session = session;
	}

	@Override
	public void run() {
		try {
			this.callback.onConnect(this.session);
		} catch (IOException e) {
			this.callback.onError(e, this.session);
		}
	}
}
