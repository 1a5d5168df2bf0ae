/*
 * Work source tied to one client connection: each next step is read from the connection, and an
 * unsuccessful finish closes it.
 */
package accessory;

import app.queue.WorkSource;

class PowerCallback extends WorkSource {
	final ClientConnection owner;
	PowerCallback(ClientConnection owner) {
		this.owner = owner;
	}
	@Override
	public void finish(boolean result) {
		// closes connection if unsuccessful
		if (!result) owner.close();
	}
	@Override
	public boolean takeNext() {
		return owner.receiveNext();
	}
}
