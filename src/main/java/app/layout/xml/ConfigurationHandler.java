/*
 * Reads a configuration element into a Configuration2 by collecting one ItemKey for each parameter
 * child. A small state machine tracks the nesting: NONE between parameters, PARAMETER inside one,
 * and DESCRIPTION inside its description child. The fields number, value, type and description
 * hold the open parameter until its end tag turns them into an ItemKey, and reset then restores
 * their defaults. start must run first, since it empties the list and sets the state.
 */
package app.layout.xml;

import app.railway.control.Configuration2;
import app.railway.control.ItemKey;
import app.railway.control.ParameterType;
import app.util.DequeList;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

public final class ConfigurationHandler extends BaseXmlParser<Configuration2> {

	enum ConfigurationState {
		NONE,
		PARAMETER,
		DESCRIPTION
	}
	
	/**
	 * Accumulates parameters in document order and is emptied only by clear, so getValue includes
	 * every parameter read since the last start.
	 */
	private final DequeList<ItemKey> parameters = DequeList.empty(); 
	private ConfigurationState state = ConfigurationState.NONE;
	
	private int value;
	private int number;
	private String description;
	private ParameterType type;

	public ConfigurationHandler(LayoutSource layout) {
		super(layout);
	}

	@Override
	public void endElement(String localName, CharSequence chars) {
		switch (state) {
		case NONE:
			endTag(localName);
			return;

		case DESCRIPTION:
			this.description = AttributeParser.toText(localName, chars);
			state = ConfigurationState.PARAMETER;
			break;
		case PARAMETER:
			// For a parameter with nr="3", no value or type attribute and a description child
			// holding x, this adds ItemKey(3, DEFAULT, "x", -1).
			parameters.add(createParameter());
			reset();
			state = ConfigurationState.NONE;
			break;
		default:
			break;			
		}
		
	}

	@Override
	public void startChild(String qName, Attributes atts) {
		switch (state) {
		case NONE:
			if ("parameter".equals(qName))
			{
				state = ConfigurationState.PARAMETER;
				number = AttributeParser.getInt(qName, atts, "nr");
				// The default of -1 matches what reset stores, so an absent value looks the same
				// as a freshly reset parameter.
				value = AttributeParser.getIntOrDefault(qName, atts, "value", -1);
				type = AttributeParser.getEnumOrDefault(qName, atts, "type", ParameterType.DEFAULT);
			}
			else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		case PARAMETER:
			if ("description".equals(qName))
				state = ConfigurationState.DESCRIPTION;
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
		clear();
		int count = AttributeParser.getIntOrDefault(getTagName(), atts, "count", 0);
		if (count > 0)
			parameters.reserveHead(count);
		state = ConfigurationState.NONE;
	}

	@Override
	public Configuration2 getValue() {
		return createConfiguration();
	}
	
	@Override
	public String getTagName() {
		return "configuration";
	}

	@Override
	public void clear() {
		reset();
		parameters.clear();
	}
	
	void reset() {
		this.number = -1;
		this.type = ParameterType.DEFAULT;
		this.description = "";
		this.value = -1;		
	}
	
	public final ItemKey createParameter() {
		return new ItemKey(number, type, description, value);
	}
	
	public final Configuration2 createConfiguration() {
		return Configuration2.of(parameters);
	}
}
