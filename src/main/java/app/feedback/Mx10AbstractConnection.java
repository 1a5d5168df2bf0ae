/*
 * Frames and parses MX1 messages over a StreamPair. exchange and exchangeWithTimeout send a
 * request with the next sequence number and read frames until the reply naming it, queueing the
 * others through enqueue; reply sends acknowledgements numbered from the same counter. Both are
 * synchronized on the connection, so sequence numbers and writes never interleave. next is the
 * reader's parser of incoming frames.
 */
package app.feedback;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.Checksum;
import app.control.StreamPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Line of the MX1 binary protocol. Each message is framed as SOH SOH, the message bytes and an
 * XOR checksum, then EOT; SOH, EOT and DLE inside the frame are sent as DLE followed by the byte
 * with bit 5 inverted. Requests get a sequence number and wait for the reply carrying it;
 * everything else read is handed to handleMessage on the event thread.
 */
abstract class Mx10AbstractConnection extends ReadingChannel<Mx1Message> {

	private static final Logger LOG = Logger.getLogger(Mx10AbstractConnection.class.getName());

	static final int SOH = 0x01;
	static final int EOT = 0x17;
	static final int DLE = 0x10;

	private static final int DEFAULT_TIMEOUT = 1000;

	/**
	 * Last sequence number used, wrapping from 255 to 0; shared by requests and acknowledgements.
	 */
	private int sequence;

	Mx10AbstractConnection(final StreamPair io, final ErrorListener listener) {
		super("Zimo MX1", io, listener);
	}

	/**
	 * Starts reading.
	 */
	void open() throws IOException {
		flushInput();
	}

	/**
	 * Closes the line.
	 */
	void clearState() {
		closeOnce();
	}

	final Mx1Message exchange(final Mx1Message request) {
		return exchangeWithTimeout(request, DEFAULT_TIMEOUT);
	}

	/**
	 * Sends a request and waits up to timeout ms for its reply; other messages read meanwhile are
	 * queued as events. Returns null when no reply came.
	 */
	final synchronized Mx1Message exchangeWithTimeout(final Mx1Message request, final int timeout) {
		final int seq = sequence = (sequence + 1) & 0xff;
		writeFrame(request.withSequence(seq));
		// One deadline covers the whole wait, so unrelated messages read meanwhile do not extend
		// it.
		final long deadline = System.currentTimeMillis() + timeout;
		for (;;) {
			final Mx1Message reply = poll(deadline);
			if (reply == null) {
				LOG.warning("No reply to " + request);
				return null;
			}
			// A frame that is no reply, or that answers another number, is queued rather than
			// dropped.
			if (reply.isReply() && reply.getRequestSequence() == seq) {
				return reply;
			}
			enqueue(reply);
		}
	}

	/**
	 * Acknowledges an event of the station.
	 */
	final synchronized void reply(final Mx1Message event) throws IOException {
		sequence = (sequence + 1) & 0xff;
		writeFrame(event.acknowledgement(sequence));
	}

	private void writeFrame(final Mx1Message message) {
		final byte[] data = message.toByteArray();
		final ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length * 2 + 4);
		frame.write(SOH);
		frame.write(SOH);
		for (byte b : data) {
			writeEscaped(frame, b & 0xff);
		}
		// The checksum is the XOR of the unescaped bytes and is itself escaped; for example a data
		// byte 0x10 is sent as 0x10 0x30.
		writeEscaped(frame, Checksum.xor(data, 0, data.length) & 0xff);
		frame.write(EOT);
		try {
			output.write(frame.toByteArray());
			output.flush();
		} catch (IOException e) {
			// Write failures go to onError instead of being thrown to the caller.
			onError(e);
		}
	}

	private static void writeEscaped(final ByteArrayOutputStream out, final int b) {
		if (b == SOH || b == EOT || b == DLE) {
			out.write(DLE);
			out.write(b ^ 0x20);
		} else {
			out.write(b);
		}
	}

	/**
	 * Reads one frame; null when its checksum is wrong or the line ends.
	 */
	@Override
	protected final Mx1Message next() {
		int b;
		int previous = -1;
		// Skip to the start of a frame.
		while ((b = input.read()) >= 0 && !(previous == SOH && b == SOH)) {
			previous = b;
		}
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		while ((b = input.read()) >= 0 && b != EOT) {
			if (b == DLE) {
				// DLE undoes the escape of the next byte by inverting bit 5 again.
				b = input.read() ^ 0x20;
			}
			body.write(b);
		}
		final byte[] bytes = body.toByteArray();
		// A frame cut off by the end of input, or with no byte before its checksum, yields null.
		if (b < 0 || bytes.length < 2) {
			return null;
		}
		// The last byte is the checksum over all bytes before it and is not part of the message.
		final int length = bytes.length - 1;
		if ((Checksum.xor(bytes, 0, length) & 0xff) != (bytes[length] & 0xff)) {
			LOG.warning("Checksum error in MX1 frame");
			return null;
		}
		return Mx1Message.fromBytes(bytes, 0, length);
	}
}
