package app.feedback;

import app.message.bytes.BinaryMessage;
import app.util.TextFormatter;

import java.nio.charset.Charset;

/**
 * Mx10 message
 *
 */

public final class Mx10Message extends BinaryMessage {
	private static final byte[] EMPTY_PAYLOAD = new byte[0];
	/**
	 * cp850 is a single-byte charset, so the encoded text has exactly text.length() bytes, which
	 * the copy below relies on.
	 */
	private static final Charset CHARSET_CP850 = Charset.forName("cp850");

	private final Mx10Origin source;
	private final int address;
	private final Mx10MessageType messageType;
	private final int code;

	Mx10Message(final Mx10Origin source, final int address, 
			final Mx10MessageType messageType, int code, final byte[] data) {

		super(data);
		this.source = source;
		this.address = address;
		this.messageType = messageType;
		this.code = code;
	}

	/**
	 * Creates an outbound message.
	 *
	 * @param source
	 *            the message source
	 * @param messageType
	 *            the message type code
	 * @param text
	 *            the payload text
	 * @return the message
	 */
	public static Mx10Message ofText(final Mx10Origin source, final int address, final Mx10MessageType messageType,
			final int code, final String text, final int... odata) {

		// odata must hold at least one value whenever text is non-empty, because odata[0] is read
		// without a check.
		final int len = text.length();
		final int rawLength = odata.length + len;
		final byte[] data;
		// With no values and no text the payload is empty and no terminator is written.
		if (rawLength == 0)
			data = EMPTY_PAYLOAD;
		else {
			// Layout: the first value takes two bytes, the rest one each, then the text and a 0
			// terminator. For example, {0x1234, 7} with "AB" gives 34 12 07 41 42 00, six bytes.
			data = new byte[rawLength + 2];
			int idx = odata.length + 1;
			//the first value is written as a little-endian word, the others as single bytes;
			//the text follows and is terminated by a 0 byte
			data[0] = (byte)(odata[0] & 0xFF);
			data[1] = (byte)(odata[0] >> 8);
			
			for (int i = 2; i < idx;i++) {
				data[i] = (byte)odata[i - 1];
			}
			if (len > 0)
				System.arraycopy(text.getBytes(CHARSET_CP850), 0, data, idx, len);
			data[idx + len] = 0;
		}
		return new Mx10Message(source, address, messageType, code, data);
	}

	/**
	 * Creates an inbound message.
	 *
	 * @param source
	 *            the message source
	 * @param address
	 *            the object address, if applicable, or {@code 0}
	 * @param messageType
	 *            the message type code
	 * @param odata
	 *            the payload
	 * @return the message
	 */
	public static Mx10Message ofData(final Mx10Origin source, final int address,
			final Mx10MessageType messageType, final int code, final int... odata) {

		final byte[] data;
		final int len = odata.length;
		if (len == 0)
			data = EMPTY_PAYLOAD;
		else {
			// The first value takes two bytes and the rest one each. For example, {0x0102, 5}
			// gives 02 01 05.
			data = new byte[len + 1];
			data[0] = (byte)(odata[0] & 0xFF);
			// Only the low 16 bits of the first value are kept, and the later values keep only
			// their low byte.
			data[1] = (byte)(odata[0] >> 8);
			
			for (int i = 1; i < len;i++) {
				data[i + 1] = (byte)odata[i];
			}
		}
		return new Mx10Message(source, address, messageType, code, data);
	}

	/**
	 * Returns if this message is the appropriate response for the given request.
	 * Source and address must match, and this message must be an ACK.
	 *
	 * @param request
	 *            the other message
	 * @return {@code true} if response is appropriate, {@code false} otherwise
	 */
	public boolean matches(final Mx10Message request) {
		// The request's type and code are not compared. Any ACK from the same source and address
		// counts.
		return source == request.source && address == request.address && messageType.isAck();
	}

	/**
	 * Returns the object address, if any.
	 *
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * Returns the message source.
	 *
	 * @return the source
	 */
	public Mx10Origin getSource() {
		return source;
	}

	/**
	 * Returns the message type.
	 *
	 * @return the message type
	 */
	public Mx10MessageType getMessageType() {
		return messageType;
	}

	/**
	 * Returns the message code
	 *
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Reads the <code>n</code>-th word of the message.
	 *
	 * @param wordIndex
	 *            the word index
	 * @return the word
	 */
	public int readWord(final int wordIndex) {
		return readIntLE(wordIndex);
	}

	/**
	 * Reads the <code>n</code>-th halfword of the message.
	 *
	 * @param halfwordIndex
	 *            the halfword index
	 * @return the halfword
	 */
	public int readHalfWord(final int halfwordIndex) {
		return readShortLE(halfwordIndex);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(source.name());
		sb.append("|0x");
		// Prints as source|0xaddress|type|0xcode|#payload count|payload bytes.
		TextFormatter.appendHexLong(sb, address, 1);
		sb.append('|');
		sb.append(messageType.name());
		sb.append("|0x");
		TextFormatter.appendHexLong(sb, code, 2);
		sb.append("|#");
		sb.append(count());
		sb.append('|');
		
			
		appendBytes(sb, 0);
	
		return sb.toString();
	}
}
