package c.a.m.d.got;

import app.message.bytes.BinaryMessage;
import app.text.TextCharset;

/**
 * A single line received from the Games on Track module.
 *
 */
public final class GotMessage extends BinaryMessage {

	/** The character set used in the protocol. */
	public final static TextCharset CHARSET = TextCharset.LATIN1;
	
	private final String text;

	/**
	 * Create a new GotMessage.
	 * 
	 * @param data the encoded line
	 * @param text the line as text
	 */
	private GotMessage(byte[] data, String text) {
		super(data);
		this.text = text;
	}
	
	/**
	 * Create a GotMessage from a string.
	 * 
	 * @param text the string representation
	 * @return the corresponding, encoded message
	 */
	static public GotMessage fromString(String text) {
		// Encoding with CHARSET keeps the bytes in line with the decode path of getText.
		byte[] bytes = CHARSET.encode(text);
		return new GotMessage(bytes, text);
	}

	/**
	 * Get the message content as text, decoded from the bytes when
	 * no text is kept.
	 * 
	 * @return the message content
	 */
	public String getText() {
		// fromString always keeps the text it was given, so decoding from the bytes happens only
		// when that text is null.
		return text == null ? decodeString(0, count(), CHARSET) : text;
	}

	/**
	 * Get a string representation of the message (for debugging or error messages).
	 * 
	 * @return the description, labelled "GoT"
	 */
	@Override
	public String toString() {
		return describe("GoT", 0);
	}
}
