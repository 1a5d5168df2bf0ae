/*
 * Holds one parsed XML element, with its tag, attributes, text and children, as built by
 * XmlTreeHandler, and can write itself back through XmlOutput. Attributes sit in one array of
 * alternating names and values that the lookup helpers scan linearly. writeTo recurses through the
 * children.
 */
package app.xml;

import app.util.ImmutableList2;
import app.util.Values;

/**
 * The result of {@link XmlTreeHandler}. The Xml nodes also offer lookup methods for searching
 * attributes.
 */
public final class XmlNode {
	/**
	 * Even indexes hold names and odd indexes the matching values; XmlTreeHandler fills it with 2n
	 * entries for n attributes.
	 */
	private final String[] attributes;
	private final String tag;
	private final ImmutableList2<XmlNode> children;
	private final String text;

	XmlNode(String tag, String[] attributes, String text, ImmutableList2<XmlNode> children) {
		this.tag = tag;
		this.attributes = attributes;
		this.text = text;
		this.children = children;
	}

	/**
	 * Empty text returns retVal without parsing; otherwise Values.parseInt decides, with retVal
	 * passed as its fallback.
	 */
	public int getTextIntOrDefault(int retVal) {
		return text.length() > 0 ? Values.parseInt(text, retVal) : retVal;
	}

	public int getAttributeIntOrDefault(String aKey, int retVal) {
		String attrValue = getAttribute(aKey);
		return attrValue != null ? Values.parseInt(attrValue, retVal) : retVal;
	}

	public ImmutableList2<XmlNode> getChildren() {
		return children;
	}

	/**
	 * Searches direct children only and returns the first whose tag matches, or null.
	 */
	public XmlNode findChild(String name) {
		for (XmlNode child : children) {
			if (name.equals(child.getName())) {
				return child;
			}
		}

		return null;
	}

	public String getAttributeOrDefault(String aKey, String retVal) {
		String attrValue = getAttribute(aKey);
		return attrValue == null ? retVal : attrValue;
	}

	/**
	 * An element with neither children nor text is closed in its start tag. Otherwise the children
	 * are written first and the text after them, which matches the parser keeping only text after
	 * the last child, so element a with child b followed by text y writes back in that order.
	 */
	public void writeTo(XmlOutput ost) {
		ost.openTag(tag);

		for (int n = 0; n < attributes.length; n += 2) {
			ost.attribute(attributes[n], attributes[n + 1]);
		}

		int childCount = children.size();
		int textLength = text.length();

		if (childCount == 0 && textLength == 0) {
			ost.endCurrentTag();
		} else {
			ost.endStartTag();

			if (childCount > 0) {
				for (XmlNode child : children) {
					child.writeTo(ost);
				}
			}

			if (textLength > 0) {
				ost.text(text);
			}

			ost.closeTag(tag);
		}
	}

	public void appendTo(StringBuilder ost) {
		writeTo(new StringXmlWriter(ost));
	}

	public boolean getAttributeBoolOrDefault(String aKey, boolean retVal) {
		String attrValue = getAttribute(aKey);
		return attrValue != null ? Values.toBoolean(attrValue, retVal) : retVal;
	}

	public String getName() {
		return tag;
	}

	/**
	 * Linear scan over the name slots: the first match wins if a name repeats, and null means the
	 * attribute is absent.
	 */
	public String getAttribute(String aKey) {
		for (int n = 0; n < attributes.length; n += 2) {
			if (aKey.equals(attributes[n])) {
				return attributes[n + 1];
			}
		}

		return null;
	}

	public String getText() {
		return text;
	}

	/**
	 * Capacity is only a size hint: indent length plus 32 for this node and 32 per direct child.
	 * For example, toString on a node with two children reserves 10 + 32 + 64 = 106.
	 */
	public String toIndentedString(String indent) {
		int size = indent.length() + 32 + 32 * children.size();
		StringBuilder str = new StringBuilder(size);
		appendTo(str);
		return str.toString();
	}

	@Override
	public String toString() {
		return toIndentedString("Xml Node: ");
	}
}
