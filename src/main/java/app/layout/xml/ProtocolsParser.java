package app.layout.xml;

import app.control.DecoderProtocol;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a list of decoder protocols.
 */
public final class ProtocolsParser
		extends BaseXmlParser<ImmutableList2<DecoderProtocol>>
{
	/**
	 * Protocols are appended in the order their elements close, so the result keeps document
	 * order.
	 */
	private final DequeList<DecoderProtocol> protocols = DequeList.empty();

	/**
	 * Creates a new {@code ProtocolsParser} instance in the specified context.
	 *
	 * @param context the parse context
	 */
	public ProtocolsParser(LayoutSource context)
	{
		super(context);
	}

	@Override
	public String getTagName()
	{
		return "protocols";
	}

	@Override
	public void startChild(String tag,
		Attributes attributes)
	{
		// Only protocol children are accepted; each carries a single value as its text.
		if(!"protocol".equals(tag)) {
			failNoSubtag(tag);
		}
	}

	@Override
	public void endElement(String tag,
		CharSequence text)
		throws SAXException
	{
		if(getTagName().equals(tag)) {
			endTag(tag);
		}
		else if("protocol".equals(tag)) {
			// The value is read from the element text, not from an attribute.
			DecoderProtocol p = AttributeParser.toEnum(DecoderProtocol.class, tag, text);
			protocols.add(p);
		}
	}

	@Override
	public ImmutableList2<DecoderProtocol> getValue()
	{
		return getProtocols();
	}

	@Override
	public void clear()
	{
		// Emptied so the same parser can read another protocols element.
		protocols.clear();
	}

	/**
	 * Returns the protocols list.
	 *
	 * @return an immutable list with all protocols found in the layout file
	 */
	public ImmutableList2<DecoderProtocol> getProtocols()
	{
		return ImmutableList2.copyOf(protocols);
	}
}
