/*
 * PASSES EVERY MESSAGE GIVEN TO dispatch ON TO handler.sendMessage. source AND destination GO TO
 * StateBroadcaster ...
 */
package accessory;

import app.adapter.ItemWriter;
import app.adapter.Message;

class ConnectionTask2 extends StateBroadcaster {
	final ClientHandler handler;
	
	ConnectionTask2(ClientHandler handler, BaseController source, ItemWriter destination) {
		super(source, destination);
		
		this.handler = handler;
	}
	
	@Override
	protected void dispatch(Message message) {handler.sendMessage(message);}
}
