package c.a.m.d.got;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Reads the lines of the Games on Track module and passes each message
 * to its controller.
 */
class FeedbackReceiver extends GotPoller {

	private final GotControl control;

	/**
	 * Create a new FeedbackReceiver.
	 * 
	 * @param control the controller the messages go to
	 * @param in the streams to read from
	 * @param errorListener to write errors to
	 */
	FeedbackReceiver(GotControl control, StreamPair in, ErrorListener errorListener) {
		super(in, errorListener);
		this.control = control;
	}

	/**
	 * This method will be called for all messages.
	 * 
	 * @param message the message to process
	 */
	@Override
	protected void handleMessage(GotMessage message) {
		// Every line is passed on unfiltered; sendDeviceData does the parsing and drops lines with
		// too few fields.
		control.sendDeviceData(message);
	}
}
