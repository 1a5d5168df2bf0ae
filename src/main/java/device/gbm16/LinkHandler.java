/*
 * Connects the protocol to a Gbm16Device: each message the channel passes to handleMessage goes to
 * the device's sendGameEvent.
 */
package device.gbm16;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

class LinkHandler extends Gbm16Protocol {

	final Gbm16Device device;
	protected void forwardMessage(Gbm16Message message) {
		device.sendGameEvent(message);
	}
	
	LinkHandler(Gbm16Device device, StreamPair streams, ErrorListener l) {
		super(streams, l);
		this.device = device;
	}

	@Override
	protected void handleMessage(Gbm16Message message) {
		forwardMessage(message);
	}
}
