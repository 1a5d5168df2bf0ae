/*
 * Runs request/reply exchanges on a line whose reading thread delivers everything else as events.
 * sendAndAwait and next are both synchronized on this object, so only one of them takes messages
 * from the reader at a time. Messages that are not replies but arrive during a wait are passed to
 * enqueue instead of being lost.
 */
package app.control.station;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

/**
 * DSI2 line: each request waits up to two seconds for its Reply; events and notices arriving
 * meanwhile, and all others, go to {@link #onFeedbackEvent(BinaryMessage)} on the event thread.
 */
abstract class Dsi2Client extends ReadingChannel<Dsi2Message> {

	private final Dsi2Reader reader;

	Dsi2Client(StreamPair pair, ErrorListener listener) {
		super("DSI2", pair, listener);
		reader = new Dsi2Reader(pair.getInput());
	}

	/** Sends the request and returns its reply, or null when none came in time. */
	final synchronized Dsi2Message sendAndAwait(Dsi2Message request) {
		write(request, '\n');
		// The deadline is fixed once, so events arriving meanwhile do not extend the two seconds.
		long deadline = System.currentTimeMillis() + 2000L;
		for (;;) {
			Dsi2Message msg = poll(deadline);
			if (msg == null || msg.isReply()) {
				return msg;
			}
			// Events and notices read while waiting go to the event path rather than being
			// dropped.
			enqueue(msg);
		}
	}

	@Override
	protected final void handleMessage(Dsi2Message message) {
		onFeedbackEvent(message);
	}

	protected abstract void onFeedbackEvent(BinaryMessage message);

	@Override
	protected final synchronized Dsi2Message next() {
		return reader.get();
	}
}
