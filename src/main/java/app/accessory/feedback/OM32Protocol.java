/*
 * Queues OM32 frames on an event channel. send turns a request into a request frame, plus a
 * response-flagged copy when sendTwice is set, and handleMessage writes each dequeued frame
 * through the inherited send overload.
 */
package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.EventChannel;
import app.control.StreamPair;

/**
 * OM32Protocol.
 */
public class OM32Protocol extends EventChannel<OM32Message> implements ProtocolSender {

	private final boolean sendTwice;

	public OM32Protocol(StreamPair streams, ErrorListener listener, boolean sendTwice) {
		super("OM32 protocol", streams, listener);
		this.sendTwice = sendTwice;
	}

	@Override
	protected OM32Message next() {
		// Supplies no frame of its own.
		return null;
	}

	@Override
	protected void handleMessage(OM32Message message) {
		// each queued frame is sent to the modules
		send(message);
	}

	/**
	 * Synchronized so the two copies of one request are enqueued next to each other relative to
	 * other calls of this method.
	 */
	@Override
	public synchronized void send(OM32Request request) {
		enqueue(OM32Message.fromCommand(request, false));
		if(sendTwice)
			enqueue(OM32Message.fromCommand(request, true));
	}
}
