/*
 * Frames go out through a FrameWriter and come in through a MessageReader. acknowledgeMessage,
 * sendAndWait, write and next are synchronized on the channel, so while a request waits for its
 * reply no other request or ack is written.
 */
package device.gbm16;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import c.a.m.d.framing.FrameReader;
import c.a.m.d.framing.FrameWriter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request/response channel for GBM16 messages; messages that arrive while
 * waiting for a response are passed on as events.
 */
public abstract class Gbm16Protocol extends ReadingChannel<Gbm16Message> {
	
	private static Logger log = Logger.getLogger(Gbm16Protocol.class.getName());
	
	private final FrameWriter writer;
	private final FrameReader<Gbm16Message> reader;
	
	public Gbm16Protocol(StreamPair streams, ErrorListener listener) {
		super("GBM16", streams, listener);
		this.writer = new FrameWriter(streams.getOutput());
		this.reader = new MessageReader(this, streams.getInput());
	}
	
	public final Gbm16Message request(Gbm16MessageType msgType) {
		Gbm16Message request = Gbm16Message.create(msgType);
		Gbm16Message response = sendAndWait(request);
		return response;
	}
	
	public final synchronized void acknowledgeMessage(Gbm16Message ack) {
		// Only frames with the ack flag are written; anything else is logged and dropped.
		if (ack.isAck()) {
			try {
				if (false) throw (IOException) null;
				write(ack);
			} catch (IOException e) {
				onError(e);
			}
		} else {
			log.warning("Illegal acknowledgement: " + ack);
		}
	}

	
	/**
	 * Frames with a flag set, such as no-reply commands, are written once and return null.
	 * Otherwise it polls with sentAt + 250 ms and resends after each empty poll until 2 s after
	 * the first send, so at most about 8 sends. Unmatched frames are enqueued and restart the 250
	 * ms window, but the 2 s limit stays fixed.
	 */
	protected final synchronized Gbm16Message sendAndWait(Gbm16Message out) {
		write(out);
		if (!out.isEvent()) {
			return null;
		}
		int maxDelay = 250;
		int totalDuration = 2000;
		long sentAt = System.currentTimeMillis();
		long maxAt = sentAt + totalDuration;
		while (true) {
			Gbm16Message in = poll(sentAt + maxDelay);
			if (in == null) {
				if (System.currentTimeMillis() >= maxAt) {
					log.warning("Total timeout (null or nack) on request " 
							+ out);
					return null;
				}
				write(out);
				sentAt = System.currentTimeMillis();
			} else if (in.isResponseTo(out)) {
				return in;
			} else {
				enqueue(in);
				if (log.isLoggable(Level.FINE)) {
					log.fine("Intermediate event before response " + in);
				}
				sentAt = System.currentTimeMillis(); 
				if (sentAt >= maxAt) {
					log.warning("Total timeout (event) for request " + out);
					return null;
				}
			}
		}
	}

	protected final synchronized void write(Gbm16Message out) {
		writer.handle(out);
	}

	@Override
	protected final synchronized Gbm16Message next() {
		return reader.get();
	}
}
