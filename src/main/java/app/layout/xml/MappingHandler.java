/*
 * Builds a PinGroup from a mapping element. start parses the accessory of the class given by
 * setType from the attributes, along with the active flag and an optional output number. Each
 * output child then adds one more output value, taken from its text. setType therefore has to be
 * called before start.
 */
package app.layout.xml;

import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.StateValue;
import app.util.DequeList;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class MappingHandler extends BaseXmlParser<PinGroup> {

	enum MappingState {
		NONE,
		OUTPUT
	}
	
	private MappingState state = MappingState.NONE;
	
	private StateValue element;
	private boolean active;
	private DequeList<OutputValue> outputs;
	private Class<? extends StateValue> type;

	public MappingHandler(LayoutSource layout) {
		super(layout);
	}
	
	public void setType(Class<? extends StateValue> type) {
		this.type = type;
	}

	@Override
	public void endElement(String localName, CharSequence chars)
			throws SAXException {
		switch (state) {
		case NONE:
			endTag(localName);
			break;
			
		case OUTPUT:
			int v = AttributeParser.toInt(localName, chars);
			this.outputs.add(OutputValue.of(v));
			state = MappingState.NONE;
			break;
		
		default:
			break;
		}
	}

	@Override
	public void startChild(String qName, Attributes atts) {
		switch (state) {
		case NONE:
			if ("output".equals(qName))
				state = MappingState.OUTPUT;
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
		
		element = parseAccessory(type, tag, atts);
		active = AttributeParser.getBoolOrDefault(tag, atts, "active", true);
		// A fresh list for each mapping, so this handler no longer refers to a list already handed
		// to an earlier PinGroup.
		outputs = DequeList.withCapacity(2);
		int out = AttributeParser.getIntOrDefault(tag, atts, "output", -1);
		
		// A negative or absent attribute adds no output. For example, output="4" with a child
		// output element holding 7 gives the outputs 4 and then 7.
		if (out >= 0)
			outputs.add(OutputValue.of(out));
		state = MappingState.NONE;
	}


	@Override
	public PinGroup getValue() {
		return createMapping();
	}

	public PinGroup createMapping() {
		return new PinGroup(element, active, outputs);
	}

	@Override
	public String getTagName() {
		return "mapping";
	}
	
	@Override
	public void clear() {
		element = null;
		active = true;
		outputs = null;
	}

}
