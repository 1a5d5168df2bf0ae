/*
 * Parses a "feedbacks" element into a list of RollingStock feedbacks, one for each "feedback"
 * child. startChild creates each feedback from its attributes and then tracks which child element
 * is open. endElement stores that child's text, and the closing feedback tag attaches a widget and
 * appends the feedback to the list. Options are delegated to a child handler whose result reset
 * stores. start clears everything and allocates a fresh list, so getFeedbacks returns null until
 * start has run or after clear.
 */
package app.layout.xml;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.calnevan.NodeId;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.DelayTimes;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.railway.control.FeedbackPolarity;
import app.railway.control.FeedbackType;
import app.railway.control.ModelRepository;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.util.DequeList;
import app.util.EnumBitSet;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FeedbackParser2 extends BaseXmlParser<List<RollingStock>> {

	enum FeedbackState {
		NONE, FEEDBACK, DESCRIPTION, ID, OPTIONS, INTERFACE, LENGTH, DELAY, COMMENT;
	}

	private FeedbackState state = FeedbackState.NONE;

	/**
	 * Created by start with an initial capacity of 64.
	 */
	private DequeList<RollingStock> feedbackList;

	private RollingStock currentFeedback;

	/**
	 * Unit for the text of the current length element. Unlike in the block parser, it is not
	 * restored after use, so it stays until the next length element or clear.
	 */
	private LengthUnit lengthUnit;

	private final OptionsHandler<FeedbackPolarity> optionsParser;
	/**
	 * Repository taken from the context; it creates each feedback in startChild.
	 */
	private final ModelRepository factory;

	public FeedbackParser2(LayoutSource source) {
		super(source);

		optionsParser = new RouteItemLoader(this, source, FeedbackPolarity.class);
		factory = getContext().getTurntable();
	}

	/**
	 * Rewrites the low byte of the current feedback id with a device category, only for CALNEVAN and
	 * OC32 interfaces. Other types leave the id unchanged. The id is read here, so an id element
	 * must come before the interface element to be affected.
	 */
	public void addFeedbackFor(ControlInterface source) {
		DeviceCategory category;
		// Interface types other than CALNEVAN and OC32 match no case and leave the id unchanged.
		switch (source.getType()) {
			case CALNEVAN: {
				final ElementId cbId = currentFeedback.getId();
				// ids with bit 7 set are left unchanged
				if (!cbId.testBit(7)) {
					NodeId nodeId = NodeId.fromPacket(cbId);
					// hasFlag64 is tested first, so a node with both flags gets FEEDBACK.
					if (nodeId.hasFlag64()) {
						category = DeviceCategory.FEEDBACK;
					} else if (nodeId.hasFlag1()) {
						category = DeviceCategory.INPUT;
					} else {
						// A CALNEVAN node with neither flag leaves the id unchanged.
						return;
					}
					currentFeedback.setId(cbId.withLowByte(category));
				}
				break;
			}

			case OC32: {
				final ElementId cbId = currentFeedback.getId();
				// OC32 always uses FEEDBACK when bit 7 is clear, with no node flags checked.
				if (!cbId.testBit(7)) {
					this.currentFeedback.setId(cbId.withLowByte(DeviceCategory.FEEDBACK));
				}
				break;
			}
		}
	}

	@Override
	public void reset(ElementHandler<?> handler) {
		switch (state) {
			// The state returns to FEEDBACK even when another handler finishes, but options are
			// stored only from optionsParser.
			case OPTIONS:
				if (handler == this.optionsParser) {
					this.currentFeedback.setOptions(this.optionsParser.build());
				}
				state = FeedbackState.FEEDBACK;
				break;
		}
		super.reset(handler);
	}

	@Override
	public void endElement(String localName, CharSequence val) throws SAXException {
		switch (state) {
			// In NONE the closing tag is the "feedbacks" element itself.
			case NONE:
				endTag(localName);
				return;
			case FEEDBACK:
				// A feedback is added to the list only once its element closes, after its widget
				// is attached.
				if (this.currentFeedback != null) {
					attachWidget(currentFeedback);
					feedbackList.add(currentFeedback);
					currentFeedback = null;
				}
				state = FeedbackState.NONE;
				return;
			case DESCRIPTION:
				this.currentFeedback.setDescription(AttributeParser.toText(localName, val));
				break;
			case ID:
				this.currentFeedback.setId(AttributeParser.toId(localName, val));
				break;
			case LENGTH:
				this.currentFeedback.setLength(parseFloat(localName, val, lengthUnit));
				break;
			case COMMENT:
				this.currentFeedback.setComment(AttributeParser.asText(localName, val));
				break;
		}
		// Reached after text is stored and for INTERFACE, OPTIONS and DELAY, which carry no text.
		state = FeedbackState.FEEDBACK;
	}

	@Override
	public void startChild(String qName, Attributes attributes) {
		switch (state) {
			case NONE:
				if ("feedback".equals(qName)) {
					state = FeedbackState.FEEDBACK;

					// name is required. description defaults to an empty string and type defaults
					// to OTHER.
					final String name = AttributeParser.getString(qName, attributes, "name");
					final String description = AttributeParser.getStringOrDefault(qName, attributes, "description", "");
					final FeedbackType type = AttributeParser.getEnumOrDefault(qName, attributes, "type", FeedbackType.OTHER);
					currentFeedback = factory.createAccessory(name, description, type);

					// The length attribute is always read as millimetres, unlike the length child
					// element, which reads its own unit; a zero result is not stored.
					final LengthUnit trackUnit = LengthUnit.MM;
					final float length = trackUnit.apply(AttributeParser.getFloatOrDefault(qName, attributes, "length", 0f));
					if (length != 0) {
						currentFeedback.setLength(length);
					}

					boolean invert = AttributeParser.getBoolOrDefault(qName, attributes, "invert", false);
					// Sets the options to exactly INVERTED; a later options element replaces them
					// through setOptions in reset.
					if (invert) {
						currentFeedback.setOptions(EnumBitSet.noneOf(FeedbackPolarity.class).with(FeedbackPolarity.INVERTED));
					}

					// selected takes precedence over value. For example, selected="false" with
					// value="3" sets the off state, and a negative or absent value with no
					// selected sets no state.
					Boolean defaultState = AttributeParser.getBooleanOrDefault(qName, attributes, "selected", (Boolean) null);
					if (defaultState != null) {
						currentFeedback.setState(TimedValue.fromFlag(defaultState.booleanValue()));
					} else {
						final int defaultSt = AttributeParser.getIntOrDefault(qName, attributes, "value", -1);
						if (defaultSt >= 0) {
							currentFeedback.setState(TimedValue.fromValue(defaultSt));
						}
					}
					break;
				}

				failNoSubtag(qName);
				break;

			case FEEDBACK:
				if ("description".equals(qName)) {
					state = FeedbackState.DESCRIPTION;
					break;
				}
				if ("id".equals(qName)) {
					state = FeedbackState.ID;
					break;
				}
				if ("options".equals(qName)) {
					state = FeedbackState.OPTIONS;
					pushChild(this.optionsParser, attributes);
					break;
				}
				if ("interface".equals(qName)) {
					state = FeedbackState.INTERFACE;

					final InterfaceSlot slot = parseSlotLookup(qName, attributes, ControlType.FEEDBACKS, true);
					final int primaryAddress = AttributeParser.getIntOrDefault(qName, attributes, "address", 0);

					currentFeedback.setTarget(slot);
					if (primaryAddress > 0) {
						currentFeedback.setAssignment(Address.single(primaryAddress));
					}
					// The id is rewritten only when both the slot and its interface resolve, and
					// it uses the id from an id element read earlier.
					if (slot != null) {
						final ControlInterface source = slot.getInterface();
						if (source != null) {
							addFeedbackFor(source);
						}
					}
					break;
				}
				if ("length".equals(qName)) {
					state = FeedbackState.LENGTH;
					this.lengthUnit = parseDefaultUnit(qName, attributes);
					break;
				}
				if ("delay".equals(qName)) {
					state = FeedbackState.DELAY;
					// on and off each default to -1 when absent.
					final int on = AttributeParser.getIntOrDefault(qName, attributes, "on", -1);
					final int off = AttributeParser.getIntOrDefault(qName, attributes, "off", -1);
					this.currentFeedback.setDelay(DelayTimes.of(on, off));
					break;
				}
				if ("comment".equals(qName)) {
					state = FeedbackState.COMMENT;
					break;
				}
				failNoSubtag(qName);
				break;

			// Children inside description, id and the other inner states are rejected.
			default:
				failNoSubtag(qName);
		}
	}

	@Override
	public void start(Attributes attributes) {
		this.clear();
		this.feedbackList = DequeList.withCapacity(64);
		this.state = FeedbackState.NONE;
	}

	@Override
	public List<RollingStock> getValue() {
		return getFeedbacks();
	}

	@Override
	public String getTagName() {
		return "feedbacks";
	}

	@Override
	public void clear() {
		this.feedbackList = null;
		this.currentFeedback = null;
		this.lengthUnit = LengthUnit.DEFAULT;
	}

	public List<RollingStock> getFeedbacks() {
		return this.feedbackList;
	}

}
