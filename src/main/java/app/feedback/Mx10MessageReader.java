/*
 * Base reader that decodes the common message header and body once a subclass has consumed its own
 * framing and knows the payload size.
 */
package app.feedback;

import app.control.StreamReader;
import app.io.BufferedStreamReader;

/**
 * Mx10 message reader.
 *
 */
public abstract class Mx10MessageReader extends StreamReader<Mx10Message> {

	protected Mx10MessageReader(final BufferedStreamReader originIn) {

		super(originIn);
	}

	protected final Mx10Message readMessage(final int payloadSize) {

		final Mx10Origin source = Mx10Origin.fromCode(readUnsignedByte());
		final int flags = readUnsignedByte();
		// The low two bits of the flag byte give the message type, and the upper bits, shifted
		// down below, give the address.
		final Mx10MessageType mt = Mx10MessageType.fromCode(flags & 0x3);
		final int code = readUnsignedShort();
		final byte[] data = new byte[payloadSize];
		readFully(data, 0, payloadSize);

		return new Mx10Message(source, flags >>> 2, mt, code, data);
	}
}
