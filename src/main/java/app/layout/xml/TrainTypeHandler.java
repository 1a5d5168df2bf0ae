/*
 * Builds one train type from a train-type element. start asks the TrainFactory from the context
 * for a new Vehicle2, using the name, description and active attributes, and each child element
 * then sets one property on it. The text children description, comment and id are applied at their
 * end tag, while speed and reservation are read from attributes at their start tag. Options and
 * permissions are handed to child parsers, and their results are stored when those parsers hand
 * back through reset. The state is NONE between children, so children cannot nest.
 */
package app.layout.xml;

import app.railway.control.TrainFactory;
import app.railway.control.TrainTypeOption;
import app.railway.control.Vehicle2;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

public final class TrainTypeHandler extends BaseXmlParser<Vehicle2> {

	enum TrainTypeState {
		NONE,
		DESCRIPTION,
		ID,
		SPEED,
		RESERVATION,
		OPTIONS,
		PERMISSIONS,
		COMMENT
	}
	private TrainTypeState state = TrainTypeState.NONE;
	private final TrainFactory factory;
	
	private final OptionsHandler<TrainTypeOption> options;
	private final BlockPermissionsParser permissions;
	private Vehicle2 trainType;

	public TrainTypeHandler(LayoutSource layout) {
		super(layout);
		this.options = new TrainOptionsHandler(this, layout, TrainTypeOption.class);
		this.permissions = new BlockPermissionsParser(layout);
		this.factory = this.getContext().getLocomotives();
	}

	/**
	 * Checks the handler's identity so that only the matching child's result is stored; the state
	 * returns to NONE either way.
	 */
	@Override
	public void reset(ElementHandler<?> handler) {
		switch (state) {
		case OPTIONS:
			if (handler == options) {
				trainType.setOptions(options.build());
			}
			state = TrainTypeState.NONE;
			break;
		case PERMISSIONS:
			if (handler == permissions) {
				trainType.setController(permissions.buildPermissions());
			}
			state = TrainTypeState.NONE;
			break;
		default:
			break;
		} 
		super.reset(handler);
	}

	@Override
	public void endElement(String localName, CharSequence chars) {
		switch (state) {
		case NONE:
			endTag(localName);
			return;
		case COMMENT:
			trainType.setComment(AttributeParser.asText(localName, chars));
			break;
		case DESCRIPTION:
			trainType.setDescription(AttributeParser.toText(localName, chars));			
			break;
		case ID:
			trainType.setId(AttributeParser.toId(localName, chars));
			break;
		case SPEED:
		// These children carry their data in attributes or in a child parser, so their end tag
		// only resets the state.
		case RESERVATION:
		case OPTIONS:
		case PERMISSIONS:
			break;
		default:
			return;
		}
		state = TrainTypeState.NONE;
		
	}

	@Override
	public void startChild(String qName, Attributes atts) {
		switch (state) {
		case NONE:
			int count = 0;
			
			if ("description".equals(qName))
				state = TrainTypeState.DESCRIPTION;
			else if ("comment".equals(qName))
				state = TrainTypeState.COMMENT;
			else if ("id".equals(qName))
				state = TrainTypeState.ID;
			else if ("speed".equals(qName))
			{				
				state = TrainTypeState.SPEED;
				
				SpeedUnit unit = parseSpeedUnit(qName, atts);
				float speed = AttributeParser.getFloatOrDefault(qName, atts, "max", 0F);
				// The max attribute defaults to 0 and is converted by the parsed speed unit before
				// it is stored.
				trainType.setSpeed(unit.apply(speed));
				
			} else if ("options".equals(qName)) {
				state = TrainTypeState.OPTIONS;
				pushChild(options, atts);
				
			} else if ("reservation".equals(qName))
			{
				state = TrainTypeState.RESERVATION;
				count = AttributeParser.getInt(qName, atts, "count");
				trainType.setPosition(count);
				
			} else if ("permissions".equals(qName)) {
				state = TrainTypeState.PERMISSIONS;
				// Unlike options this uses parseChildElement, but its result is again stored in
				// reset when the handler passed there is this permissions parser.
				parseChildElement(permissions, qName, atts);
			}
			else {
				failNoSubtag(qName);
				throw null;
			}
			break;

		default:
			failNoSubtag(qName);
			throw null;
		}
	}

	@Override
	public void start(Attributes atts) {
		final String tag = getTagName(); 
		clear();
		
		String name = AttributeParser.getString(tag, atts, "name");
		String desc = AttributeParser.getStringOrDefault(tag, atts, "description", "");
		boolean active = AttributeParser.getBoolOrDefault(tag, atts, "active", true);
		
		trainType = factory.create(name, desc, active);
		state = TrainTypeState.NONE;
	}

	@Override
	public Vehicle2 getValue() {
		return trainType;
	}
	
	@Override
	public String getTagName() {
		return "train-type";
	}
	
	@Override
	public void clear() {
		trainType = null;
	}
	
	
}
