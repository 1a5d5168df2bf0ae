/*
 * Request/response channel that picks network or serial framing at construction and matches
 * replies to requests. Opening the input runs a ping handshake. After that, each exchange writes a
 * request and polls incoming messages until an ACK with the same origin and address arrives.
 * Anything else is put back on the queue so events are not lost. Writes and exchanges are
 * synchronized on the session, and every outgoing message built here carries the fixed endpoint id
 * as its code.
 */
package app.feedback;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mx10 session
 *
 */
public abstract class Mx10Session extends ReadingChannel<Mx10Message> {
	private static Logger LOG = Logger.getLogger(Mx10Session.class.getName());

	private final int timeoutMillis;
	private final Mx10MessageWriter writer;
	private final Mx10MessageReader reader;
	private final int endpointId;

	public Mx10Session(StreamPair io, ErrorListener listener, boolean networkMode) {
		super("Zimo MX10",io, listener);

		
		timeoutMillis = 500;
		endpointId = 44983;

		if (networkMode == true) {
			writer = new Mx10NetworkWriter(io.getOutput());
			reader = new Mx10NetworkReader(io.getInput());
		} else {
			writer = new Mx10SerialWriter(io.getOutput());
			reader = new Mx10SerialReader(io.getInput());
		}
		

		
	}
	/**
	 * Sends up to three pings and waits about one second after each for a message from the network
	 * origin with address 0. That greeting is re-queued for later readers, and true is returned
	 * once one arrives.
	 */
	private boolean handshake() {
		boolean retry = true;
		int tries = 3;
		boolean greeted = false;

		while (retry) {
			tries--;
			writer.sendPing(endpointId);
			final long endTime = System.currentTimeMillis() + 1000;
			long currentTime = System.currentTimeMillis();

			while (currentTime < endTime) {
				final Mx10Message greeting = poll(endTime);
				if (greeting != null && greeting.getSource() == Mx10Origin.NETWORK
						&& greeting.getAddress() == 0) {

					greeted = true;
					retry = false;
					enqueue(greeting);
					break;
				}
				currentTime = System.currentTimeMillis();
			}
			if (tries == 0) {
				retry = false;
			}
		}
		return greeted;
	}


	public final Mx10Message request(final Mx10Origin dest, final int address,
			final Mx10MessageType msgType, final int... odata) {

		return exchange(Mx10Message.ofData(dest, address, msgType, endpointId, odata));
	}

	public final Mx10Message exchange(final Mx10Message request) {

		return exchangeWithTimeout(request, timeoutMillis);
	}

	public final synchronized Mx10Message exchangeWithTimeout(final Mx10Message request, final int timeout) {

		write(request);
		long currentTime = System.currentTimeMillis();
		// The total budget is the larger of four default timeouts and twice the given one. With
		// the default 500 ms timeout, that is max(2000, 1000) = 2000 ms.
		final long endTime = currentTime + Math.max(4 * timeoutMillis, 2 * timeout);
		do {
			final long currentTimeout = currentTime + timeout;
			final Mx10Message response = poll(currentTimeout);
			if (response == null) {
				currentTime = System.currentTimeMillis();
				if (currentTime >= endTime) {
					LOG.warning("Total timeout (null or nack) on request " + request);
					return null;
				}
				// If no reply comes within one timeout, the same request is written again until
				// the total budget runs out.
				write(request);
			} else if (response.matches(request))
				return response;
			else {
				// Messages that do not match are queued rather than dropped, so events arriving
				// before the ACK still reach the event handling.
				enqueue(response);
				if (LOG.isLoggable(Level.FINE))
					LOG.fine("Intermediate event before response " + response);
				currentTime = System.currentTimeMillis();
			}
		} while (currentTime < endTime);
		LOG.warning("Total timeout (event) for request " + request);
		return null;
	}

	public final boolean sendText(final Mx10Origin dest, final int address, 
			final Mx10MessageType msgType, final String text, final int... odata) {

		return trySend(Mx10Message.ofText(dest, address, msgType, endpointId, text, odata));
	}

	public final boolean send(final Mx10Origin dest, final int address,
			final Mx10MessageType msgType, final int... odata) {

		return trySend(Mx10Message.ofData(dest, address, msgType, endpointId, odata));
	}
	
	public final boolean trySend(final Mx10Message request) {

		// Returns true only when a matching ACK arrives within the exchange's budget.
		return exchangeWithTimeout(request, timeoutMillis) != null;
	}
	
	public final void post(final Mx10Origin dest, final int address, 
			final Mx10MessageType msgType, final int... odata) throws IOException {

		// Writes the message without waiting for any ACK.
		write(Mx10Message.ofData(dest, address, msgType, endpointId, odata));
	}

	protected final synchronized void write(final Mx10Message msg) {

		writer.sendMessage(msg);
	}

	@Override
	public void flushInput() throws IOException {
		super.flushInput();

		// Stale input is discarded first, and opening fails with an IOException unless the
		// handshake succeeds.
		if (!handshake()) {

			throw new IOException("Could not open connection");
		}
	}
	
	@Override
	protected final synchronized Mx10Message next() {

		// The reader does the framing, and the serial reader returns null for a frame with bad
		// delimiters.
		return reader.get();
	}
	
	
}
