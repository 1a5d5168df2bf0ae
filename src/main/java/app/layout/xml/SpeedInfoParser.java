/*
 * Reads a "speed-info" element into a BlockResolver that describes how speed is measured. start
 * reads the measurement type and, for DUO and CENTER, two distances. The child elements then fill
 * in the feedbacks (feedback1, feedback2, feedbackC) or the interface and address. buildSpeedInfo
 * combines the collected fields according to the type. The child elements are flat: each returns
 * the state to NONE when it ends.
 */
package app.layout.xml;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.BlockResolver;
import app.railway.control.CenterFeedback;
import app.railway.control.ControlType;
import app.railway.control.DeviceInfo;
import app.railway.control.FeedbackDuo;
import app.railway.control.RollingStock;
import app.railway.control.SpeedMeasurementType;
import app.util.LengthUnit;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;


public final class SpeedInfoParser extends BaseXmlParser<BlockResolver> {

	enum SpeedState {
		NONE, FEEDBACK, INTERFACE
	}

	private SpeedState state = SpeedState.NONE;

	private SpeedMeasurementType sensorType;

	private RollingStock feedback1;
	private RollingStock feedback2;
	private RollingStock feedbackC;
	/**
	 * Both default to 100 after clear and are stored already converted by the unit. For CENTER
	 * they hold the C1 and C2 distances.
	 */
	private float distance12, distance21;
	private int address;

	private ControlInterface source;

	public SpeedInfoParser(LayoutSource source) {
		super(source);
	}

	@Override
	public void endElement(String localName, CharSequence val) {
		switch (state) {
			case NONE:
				// In NONE, only the end of speed-info itself ends this handler.
				if (getTagName().equals(localName)) {
					endTag(localName);
				}
				break;
			case FEEDBACK:
			case INTERFACE:
				state = SpeedState.NONE;
				break;
			default:
				break;
		}
	}

	@Override
	public void startChild(String qName, Attributes attributes) {
		switch (state) {
			case NONE:
				// startsWith accepts any tag beginning with "feedback", but only the three exact
				// names set a field. An unresolved name leaves the field as it was.
				if (qName.startsWith("feedback")) {
					state = SpeedState.FEEDBACK;

					final String name = AttributeParser.getString(qName, attributes, "name");

					RollingStock feedback = lookupRollingStock(name);
					if (feedback != null) {
						if (qName.equals("feedback1")) {
							feedback1 = feedback;
						} else if (qName.equals("feedback2")) {
							feedback2 = feedback;
						} else if (qName.equals("feedbackC")) {
							feedbackC = feedback;
						}
					}
				} else if (qName.startsWith("interface")) {
					state = SpeedState.INTERFACE;

					// address is required here.
					this.address = AttributeParser.getInt(qName, attributes, "address");

					ControlInterface src;
					String interfName = attributes.getValue("name");
					// A name attribute takes precedence over the slot lookup. If no slot resolves,
					// the method returns with the state set to INTERFACE and source unchanged.
					if (interfName != null) {
						src = getContext().getPlan().getByName(interfName);
					} else {
						final InterfaceSlot slot = parseSlotLookup(qName, attributes, ControlType.BOOSTERS, false);
						if (slot == null) {
							return;
						}
						src = slot.getInterface();
					}

					this.source = src;
				} else {
					failNoSubtag(qName);
				}
				break;
			default:
				failNoSubtag(qName);
		}

	}

	@Override
	public void start(Attributes attributes) {
		final String qName = getTagName();

		clear();
		sensorType = AttributeParser.getEnumOrDefault(qName, attributes, "type", SpeedMeasurementType.DEVICE);
		// Only DUO and CENTER read distances, with the unit defaulting to millimetres. For
		// example, DUO reads distance12 and distance21, and DEVICE keeps the defaults from clear.
		if (sensorType.isDuoOrCenter()) {
			final LengthUnit unit = parseUnit(qName, attributes, LengthUnit.MM);
			switch (sensorType) {
				case DUO:
					this.distance12 = unit.apply(AttributeParser.getFloat(qName, attributes, "distance12"));
					this.distance21 = unit.apply(AttributeParser.getFloat(qName, attributes, "distance21"));
					break;
				case CENTER:
					this.distance12 = unit.apply(AttributeParser.getFloat(qName, attributes, "distanceC1"));
					this.distance21 = unit.apply(AttributeParser.getFloat(qName, attributes, "distanceC2"));
					break;
			}
		}

		state = SpeedState.NONE;
	}

	@Override
	public BlockResolver getValue() {
		return buildSpeedInfo();
	}

	@Override
	public String getTagName() {
		return "speed-info";
	}

	@Override
	public void clear() {
		this.feedback1 = null;
		this.feedback2 = null;
		this.feedbackC = null;
		this.distance12 = 100f;
		this.distance21 = 100f;
		this.address = 0;
		this.source = null;
	}

	public BlockResolver buildSpeedInfo() {
		switch (sensorType) {
			case DUO:
				return FeedbackDuo.create(feedback1, feedback2, distance12, distance21);
			case CENTER:
				return CenterFeedback.create(feedbackC, feedback1, feedback2, distance12, distance21);
			case DEVICE:
				return new DeviceInfo(address, source);
			// Any type without its own case yields the shared FeedbackDuo.DEFAULT.
			default:
				return FeedbackDuo.DEFAULT;
		}
	}
}
