/*
 * Connection that passes every message it reads to its owning MuetController through
 * sendDeviceData, which applies the value to the matching bus.
 */
package muet;

import app.control.ErrorListener;
import app.control.StreamPair;

class MuetFeedbackReader extends MuetConnection {

	final MuetController owner;

	MuetFeedbackReader(MuetController owner, StreamPair streams, ErrorListener errorListener, int busCount) {
		super(streams, errorListener, busCount);
		this.owner = owner;
	}

	@Override
	protected void handleMessage(MuetMessage message) {
		owner.sendDeviceData(message);
	}
}
