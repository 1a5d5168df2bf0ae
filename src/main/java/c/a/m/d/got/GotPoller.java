package c.a.m.d.got;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

/**
 * Reads the messages of the Games on Track module line by line.
 */
public abstract class GotPoller extends ReadingChannel<GotMessage> {

	private final GotLineReader reader;

	
	public GotPoller(StreamPair in, ErrorListener errorListener) {
		super("Games on Track", in, errorListener);
		// The reader wraps the input once; every line comes through it in order.
		this.reader = new GotLineReader(in.getInput());
	}

	/**
	 * Get the next message.
	 * 
	 * @return the next message
	 */
	@Override
	final protected synchronized GotMessage next() {
		// Synchronized so two callers never interleave reads on the shared reader.
		return reader.get();
	}
	
}
