/*
 * Collects the "offset" children of a "feedback" element and wraps them as FeedbackOffsets. start
 * must run first: it empties the previous offsets and reads the unit converter from the element's
 * attributes. parseOffset then applies that converter to every front and rear value.
 */
package app.layout.xml;

import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackType;
import app.railway.control.PositionOffset;
import app.util.DequeList;
import app.util.LengthUnit;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

public final class FeedbackParser extends BaseXmlParser<FeedbackOffsets> {

	private final DequeList<PositionOffset> offsets;

	private LengthUnit converter;

	public FeedbackParser(LayoutSource marker) {
		super(marker);
		// Initial capacity of four; the list can still grow past it.
		offsets = DequeList.withCapacity(4);
	}

	private PositionOffset parseOffset(String tag, Attributes attributes) {
		// A missing type becomes OTHER, and a missing front or rear becomes 0 before conversion.
		FeedbackType type = AttributeParser.getEnumOrDefault(tag, attributes, "type", FeedbackType.OTHER);
		float front = converter.apply(AttributeParser.getFloatOrDefault(tag, attributes, "front", 0.f));
		float rear = converter.apply(AttributeParser.getFloatOrDefault(tag, attributes, "rear", 0.f));
		return PositionOffset.of(type, front, rear);
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		endTag(tag);
	}

	@Override
	public void startChild(String tag, Attributes attributes) {
		if ("offset".equals(tag)) {
			PositionOffset offset = parseOffset(tag, attributes);
			offsets.add(offset);
		} else {
			failNoSubtag(tag);
		}
	}

	@Override
	public void start(Attributes attributes) {
		String tag = getTagName();
		clear();
		converter = parseDefaultUnit(tag, attributes);
	}

	@Override
	public FeedbackOffsets getValue() {
		return getFeedback();
	}

	@Override
	public String getTagName() {
		return "feedback";
	}

	@Override
	public void clear() {
		offsets.clear();
	}

	/**
	 * Return a feedback positions container.
	 * 
	 * @return feedback offsets
	 */
	public FeedbackOffsets getFeedback() {
		// Built from the current list on each call, so it reflects every offset read since the
		// last clear.
		return FeedbackOffsets.of(offsets);
	}
}
