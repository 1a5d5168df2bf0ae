/*
 * Reads channel elements, each holding limit elements, into a list of ValueLimits that getValue
 * wraps as BoosterLimits. A three-valued state field tracks nesting: NONE at top level, CHANNEL
 * inside a channel and LIMIT inside a limit. Each closing tag steps back one level.
 */
package app.layout.xml;

import app.railway.control.BoosterLimits;
import app.railway.control.Limit;
import app.railway.control.MeasureUnit;
import app.railway.control.Severity;
import app.railway.control.ValueLimits;
import app.util.DequeList;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

public final class LimitsHandler extends BaseXmlParser<BoosterLimits> {

	enum ChannelState {NONE, CHANNEL, LIMIT}

	private ChannelState state = ChannelState.NONE;
	private final DequeList<ValueLimits> limits = DequeList.empty();
	/**
	 * Collects the limits of the channel being read. It is emptied after each channel becomes a
	 * ValueLimits.
	 */
	private final DequeList<Limit> channelLimits = DequeList.empty();
	private MeasureUnit channelType;
	private float channelMin;

	public LimitsHandler(LayoutSource layout) {super(layout);	}

	@Override
	public BoosterLimits getValue() {
		return buildLimits();
	}

	@Override
	public String getTagName() {
		return "limits";
	}

	@Override
	public void clear() {
		limits.clear();
		channelLimits.clear();
		channelType = MeasureUnit.NONE;
		channelMin = 0F;
	}

	public BoosterLimits buildLimits() {
		return BoosterLimits.copyOf(limits);
	}

	@Override
	public void start(Attributes atts) {
		super.start(atts);
		// clear leaves state alone, so start resets it here.
		state = ChannelState.NONE;
	}

	@Override
	public void startChild(String tag, Attributes atts) {
		switch (state) {
			case NONE:
				if ("channel".equals(tag)) {
					state = ChannelState.CHANNEL;
					channelType = AttributeParser.getEnum(MeasureUnit.class, tag, atts, "type");
					// type is required, while min defaults to 0.
					channelMin = AttributeParser.getFloatOrDefault(tag, atts, "min", 0);
				} else {
					failNoSubtag(tag);
				}
				break;
			case CHANNEL:
				if ("limit".equals(tag)) {
					state = ChannelState.LIMIT;
					Severity quality = AttributeParser.getEnum(Severity.class, tag, atts, "quality");
					float boundary = AttributeParser.getFloat(tag, atts, "value");
					// Both quality and value are required for each limit.
					channelLimits.add(new Limit(quality, boundary));
				} else {
					failNoSubtag(tag);
				}
				break;
			default:
				failNoSubtag(tag);
		}
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		switch (state) {
			case NONE:
				endTag(tag);
				break;
			case LIMIT:
				state = ChannelState.CHANNEL;
				break;
			case CHANNEL:
				// The closing channel tag builds the group from the collected limits and returns
				// to NONE so another channel can start.
				final ValueLimits group = ValueLimits.of(channelType, channelMin, channelLimits);
				limits.add(group);
				channelLimits.clear();
				state = ChannelState.NONE;
			default:
		}
	}
}
