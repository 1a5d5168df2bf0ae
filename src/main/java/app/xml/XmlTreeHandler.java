/*
 * SAX handler that assembles a tree of XmlNode objects. startElement pushes a PendingElement
 * linked to the current one, and characters appends text to the shared buffer. endElement turns
 * the current PendingElement into an XmlNode, attaches it to its parent and steps back to that
 * parent. The outermost element becomes the root. Parse state lives in fields, so one instance
 * serves one parse at a time.
 */
package app.xml;

import app.util.DequeList;
import app.util.ImmutableList2;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A XML parsing class that parses an XML string or file into a tree of {@link XmlNode} objects.
 */
public final class XmlTreeHandler extends DefaultHandler {
	/**
	 * Shared character buffer. It is cleared at every start and end tag, and endElement reads whatever
	 * has accumulated since the last of them.
	 */
	private final StringBuilder text = new StringBuilder();
	private PendingElement current;
	private XmlNode root;

	/**
	 * Mutable builder for an element that is still open; the parent links form the stack of open
	 * elements.
	 */
	static final class PendingElement {
		private final PendingElement parent;
		private final String[] attributes;
		private final String tag;
		private String text;
		/**
		 * Created on the first child, so leaf elements allocate no list.
		 */
		private DequeList<XmlNode> children;

		public PendingElement(PendingElement parent, String tag, String... attributes) {
			this.parent = parent;
			this.tag = tag;
			this.attributes = attributes;
		}

		public PendingElement getParent() {
			return parent;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void addChild(XmlNode node) {
			if (children == null) {
				children = DequeList.withCapacity(8);
			}

			children.add(node);
		}

		public XmlNode build() {
			return new XmlNode(tag, attributes, text, ImmutableList2.copyOf(children));
		}
	}

	public XmlNode getRoot() {
		return root;
	}

	@Override
	public final void characters(char[] buffer, int start, int length) {
		text.append(buffer, start, length);
	}

	@Override
	public void endDocument() {
		// The root survives endDocument, so getRoot can still be called afterwards.
		text.setLength(0);
		current = null;
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		PendingElement parent = current.getParent();
		// Stores "" rather than null for an empty buffer, because XmlNode calls text.length() when
		// writing. Only text since the last tag boundary is kept, so text that came before a child
		// element is discarded.
		current.setText(text.length() == 0 ? "" : text.toString());
		text.setLength(0);

		XmlNode node = current.build();

		// No parent means this was the outermost element.
		if (parent != null) {
			parent.addChild(node);
		} else {
			root = node;
		}
		current = parent;
	}

	@Override
	public void startDocument() {
		root = null;
		current = null;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		int arCount = attributes.getLength();

		// Flattens n attributes into 2n slots, with the qualified name at 2i and the value at
		// 2i+1; for example, the second attribute fills slots 2 and 3.
		String[] ar = new String[arCount << 1];
		for (int n = 0; n < arCount; n++) {
			ar[(n << 1)] = attributes.getQName(n);
			ar[(n << 1) + 1] = attributes.getValue(n);
		}

		current = new PendingElement(current, qName, ar);
		text.setLength(0);
	}

}
