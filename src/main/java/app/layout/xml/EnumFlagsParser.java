/*
 * Collects the flags named by child elements into an EnumBitSet. start begins with an empty set,
 * and the end of each item child converts its trimmed text and adds the constant. build and
 * getValue hand back the set. A text that converts to null goes to fail, which by default throws.
 */
package app.layout.xml;

import app.util.EnumBitSet;
import app.util.NamedValue;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a set of flags written as a list element with one child per flag, e.g.
 * {@code <options><option>name</option>...</options>}; the text of each child is turned into a
 * constant by {@link #convert(String)}.
 */
public abstract class EnumFlagsParser<E extends NamedValue<E>> extends BaseXmlParser<EnumBitSet<E>> {

	private final String tagName;
	private final String itemTag;
	private final Class<E> type;
	/**
	 * Null before start and after clear; build then answers with an empty set.
	 */
	private EnumBitSet<E> flags;

	public EnumFlagsParser(LayoutSource source, String tagName, String itemTag, Class<E> type) {
		super(source);
		this.tagName = tagName;
		this.itemTag = itemTag;
		this.type = type;
	}

	/**
	 * Returns the constant named by the text, or null if there is none.
	 */
	protected abstract E convert(String text);

	/**
	 * Called with the text of a child that names no constant.
	 */
	@SneakyThrows
	protected void fail(String value) {
		throw XmlErrors.wrongContents(itemTag, value);
	}

	/**
	 * The constant of the enum type whose name matches the text, ignoring case and treating any
	 * non-alphanumeric character as '_'; null if none matches.
	 */
	public static <E> E parseEnum(Class<E> type, String text) {
		if (text == null || type == null) {
			return null;
		}
		// The text is trimmed and put into constant form, then compared exactly with each
		// constant's name.
		String key = AttributeParser.toConstantName(text.trim());
		E[] constants = type.getEnumConstants();
		// getEnumConstants gives null when the class is not an enum, which ends in a null result
		// here.
		if (constants != null) {
			for (E e : constants) {
				if (((Enum<?>) e).name().equals(key)) {
					return e;
				}
			}
		}
		return null;
	}

	public final Class<E> getType() {
		return type;
	}

	public EnumBitSet<E> build() {
		return flags != null ? flags : EnumBitSet.noneOf(type);
	}

	@Override
	public void start(Attributes atts) {
		super.start(atts);
		flags = EnumBitSet.noneOf(type);
	}

	@Override
	public void startChild(String name, Attributes attrs) throws SAXException {
		if (!itemTag.equals(name)) {
			// A wrong child is reported. The right child needs no work until its end, where its
			// text is known.
			failNoSubtag(name);
		}
	}

	@Override
	public void endElement(String qName, CharSequence text) throws SAXException {
		if (itemTag.equals(qName)) {
			String value = text.toString().trim();
			E e = convert(value);
			if (e == null) {
				fail(value);
			} else {
				// with returns the set kept from here on, so each item child adds one more flag.
				flags = flags.with(e);
			}
		} else {
			endTag(qName);
		}
	}

	@Override
	public void clear() {
		flags = null;
	}

	@Override
	public EnumBitSet<E> getValue() {
		return build();
	}

	@Override
	public String getTagName() {
		return tagName;
	}
}
