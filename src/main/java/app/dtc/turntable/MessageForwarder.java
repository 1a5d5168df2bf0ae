/*
 * Passes each message given to handleMessage on to the owning TurntableDevice's handleEvent, tying
 * this DinaSys channel to one device.
 */
package app.dtc.turntable;

import app.control.ErrorListener;
import app.control.StreamPair;

class MessageForwarder extends DinaProtocol {
	
	final TurntableDevice owner;

	MessageForwarder(TurntableDevice owner, StreamPair pair, ErrorListener listener) {
		super(pair, listener);
		this.owner = owner;
	}

	@Override
	protected void handleMessage(DtcMessage message) {
		owner.handleEvent(message);
	}
}
