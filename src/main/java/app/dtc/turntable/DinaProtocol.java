/*
 * Sends DinaSys requests and waits for their replies on a stream whose incoming frames
 * MessageReader parses. request blocks the caller. Any unrelated event it sees meanwhile goes back
 * through enqueue instead of being dropped.
 */
package app.dtc.turntable;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DinaProtocol extends ReadingChannel<DtcMessage> {
	
	private static Logger logger21 = Logger.getLogger(DinaProtocol.class.getName());
	
	private final MessageReader reader;
	
	public DinaProtocol(StreamPair pair, ErrorListener listener) {
		super("DinaSys protocol", pair, listener);
		reader = new MessageReader(pair.getInput());
	}
	
	/**
	 * A frame counts as the reply only if its code equals the request's code; a null from a
	 * timed-out poll never matches.
	 */
	private boolean isExpected(DtcMessage expect, DtcMessage event) {
		if (expect != null) {
			if (expect.matchesEvent(event)) {
				return true;
			} else {
				if (logger21.isLoggable(Level.FINE)) {
					logger21.fine("Intermediate event: " + expect);
				}
				enqueue(expect);
			}
		}
		return false;
	}

	/**
	 * Resends the request whenever 350 ms pass without a matching reply, and returns null once
	 * 2000 ms have passed since the first send.
	 */
	public final synchronized DtcMessage request(DtcMessage req) {
		send(req);
		final long max = 350;
		long start = System.currentTimeMillis();
		long end = start + 2000;
		long sent = start;
		DtcMessage event = poll(start + max);
		while (!isExpected(event, req)) {
			long time = System.currentTimeMillis();
			if (time > end) {
				logger21.warning("Total timeout on request: " + req);
				return null;
			}
			if (time > sent + max) {
				if (logger21.isLoggable(Level.WARNING)) {
					logger21.warning("Resending request: " + req);
				}
				send(req);
				sent = System.currentTimeMillis();
			}
			event = poll(sent + max);
		}
		return event;
	}

	@Override
	protected final synchronized DtcMessage next() {
		return reader.get();
	}
}
