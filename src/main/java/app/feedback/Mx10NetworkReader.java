package app.feedback;

import app.io.BufferedStreamReader;

/**
 * Message reader for network mode.
 *
 */
public final class Mx10NetworkReader extends Mx10MessageReader {

	/**
	 * Creates a new instance.
	 *
	 * @param originIn
	 *            the input to read from
	 */
	public Mx10NetworkReader(final BufferedStreamReader originIn) {

		
		super(originIn);
	}

	@Override
	public Mx10Message get() {

		// Frame header: a two-byte payload size, then two bytes that are skipped. This matches
		// what Mx10NetworkWriter sends.
		final int payloadSize = readUnsignedShort();
		skipBytes(2); //usage unknown

		return readMessage(payloadSize);
	}
}
