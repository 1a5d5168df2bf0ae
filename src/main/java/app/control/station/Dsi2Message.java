/*
 * Holds one line both as encoded bytes and as the original string, and parses it into an XML tree
 * only when first asked. fromString is the only way to build one. Dsi2Reader creates one per line,
 * and isReply, which Dsi2Client uses, is the only classification.
 */
package app.control.station;

import app.message.bytes.BinaryMessage;
import app.text.TextCharset;
import app.xml.XmlNode;
import app.xml.XmlTreeHandler;

import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * One DSI2 message: a single XML element (request, reply, event or notice) sent as one line of
 * UTF-8 text.
 */
public final class Dsi2Message extends BinaryMessage {

	private static final Logger logger = Logger.getLogger(Dsi2Message.class.getName());
	static final TextCharset CHARSET = TextCharset.UTF8;

	private final String text;
	/**
	 * Volatile, so a tree parsed on one thread is seen by others. Two threads may still both
	 * parse, and the later result is kept.
	 */
	private volatile XmlNode node;

	private Dsi2Message(byte[] data, String text) {
		super(data);
		this.text = text;
	}

	public static Dsi2Message fromString(String text) {
		return new Dsi2Message(CHARSET.encode(text), text);
	}

	public String getText() {
		return text;
	}

	/** The element of the message, parsed once; null when the text is not well-formed XML. */
	public XmlNode getNode() {
		XmlNode result = node;
		if (result == null) {
			try {
				XmlTreeHandler handler = new XmlTreeHandler();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Text containing a DOCTYPE declaration is rejected by the parser. The exception
				// is caught, so such a message gives null like any malformed one.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.newSAXParser().parse(new InputSource(new StringReader(text)), handler);
				result = node = handler.getRoot();
			} catch (Exception e) {
				// A failed parse is not cached, so every later call parses and logs again.
				logger.warning("Not a DSI2 message: " + text);
			}
		}
		return result;
	}

	/** Replies answer the request sent before them; everything else is an event or a notice. */
	public boolean isReply() {
		XmlNode root = getNode();
		return root != null && "Reply".equals(root.getName());
	}

	@Override
	public String toString() {
		return text;
	}
}
