/*
 * Writes binary commands to the inherited output stream and returns received messages through
 * poll. Subclasses supply next() and handleMessage. write, send and poll are synchronized on the
 * instance, so two commands written through these methods cannot mix their bytes.
 */
package app.control;

import app.message.bytes.BinaryMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public abstract class CommandWriter<T extends BinaryMessage>
		extends BaseProtocol {
	
	private static Logger logger9 = Logger.getLogger(CommandWriter.class.getName());

	public CommandWriter(String name, StreamPair ports, ErrorListener errorListener) {
		super(name, ports, errorListener);
	}

	@SneakyThrows
	protected final synchronized void write(T command, int endByte) {
		if (logger9.isLoggable(Level.FINEST)) {
			logger9.finest("Writing: " + command);
		}
		command.writeTo(output);
		output.write(endByte);
		output.flush();
	}
	
	/**
	 * A message counts as ready only if it is non-null and holds at least one item, so null or a
	 * count of 0 gives false.
	 */
	protected boolean isReady(T message) {
		return message != null && message.count() > 0;
	}
	
	/**
	 * The absolute deadline is turned into a remaining wait: a deadline of 1500 at time 1000 reads
	 * for up to 500 ms. A deadline already past returns null without reading, and next() runs only
	 * when read reports more than zero.
	 */
	protected final synchronized T poll(final long deadline) {
		final long now = System.currentTimeMillis();
		if (deadline <= now) {
			return null;
		}
		return read(deadline - now) > 0 ? next() : null;
	}
	
	protected abstract void handleMessage(T message);
	
	@SneakyThrows
	protected synchronized void send(T command) {
		if (logger9.isLoggable(Level.FINEST)) {
			logger9.finest("Writing: " + command);
		}
		command.writeTo(output);
		output.flush();
	}

	protected abstract T next();

}
