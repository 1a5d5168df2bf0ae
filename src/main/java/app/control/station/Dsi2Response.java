/*
 * Wraps a reply and keeps only the first child of its root element, which callers check for either
 * an answer or a refusing Message element with an Id.
 */
package app.control.station;

import app.xml.XmlNode;

/**
 * The reply to a DSI2 request: its first element is the answer (Version, SystemList, Loco, ...),
 * or a Message element with Id, Type and text when the station refused the request.
 */
public final class Dsi2Response {

	private final Dsi2Message message;
	private final XmlNode first;

	private Dsi2Response(Dsi2Message message, XmlNode first) {
		this.message = message;
		this.first = first;
	}

	/** The response carried by the reply; null when there was none. */
	public static Dsi2Response fromMessage(Dsi2Message reply) {
		if (reply == null) {
			return null;
		}
		XmlNode root = reply.getNode();
		XmlNode first = null;
		// Unparseable text, or a root without children, gives a response whose first node is null
		// rather than no response.
		if (root != null && !root.getChildren().isEmpty()) {
			first = root.getChildren().get(0);
		}
		return new Dsi2Response(reply, first);
	}

	public XmlNode getFirstNode() {
		return first;
	}

	public boolean hasMessageId() {
		return first != null && "Message".equals(first.getName()) && first.getAttribute("Id") != null;
	}

	public int getMessageId() {
		// -1 stands for no first node or no Id attribute.
		return first != null ? first.getAttributeIntOrDefault("Id", -1) : -1;
	}

	public String getMessage() {
		// Without a first node, the raw reply text is returned instead.
		return first != null ? first.getText() : message.getText();
	}
}
