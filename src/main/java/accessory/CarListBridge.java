/*
 * Sends every message this broadcaster dispatches through the owning client connection, so state
 * updates reach that connection's peer.
 */
package accessory;

import app.adapter.ItemWriter;
import app.adapter.Message;

class CarListBridge extends StateBroadcaster {
	final ClientConnection outer;
	CarListBridge(ClientConnection outer, BaseController host, ItemWriter writer) {
		super(host,writer);
		this.outer = outer;
	}
	@Override
	protected void dispatch(Message message) {
		outer.sendMessage(message);
	}
}
