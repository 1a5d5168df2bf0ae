/*
 * Restores the simulation clock from a time element. start sets the paused flag and the current
 * time value from its attributes, and an optional configuration child supplies the speed factor
 * and time range. The factor and range fields hold the child's values until its end tag applies
 * them together as one TimeConfig, and clear resets them to the TimeConfig defaults. getValue
 * returns null because the result goes straight into the clock.
 */
package app.layout.xml;

import app.railway.control.ClockSource;
import app.railway.control.TimeConfig;
import app.railway.control.TimeRange;
import app.util.TimeFormat;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

public final class TimeHandler extends BaseXmlParser<Object> {

	enum TimeState {
		NONE,
		CONFIGURATION
	}
	
	private final ClockSource clock;
	
	private TimeState state = TimeState.NONE;
	
	private int factor = TimeConfig.DEFAULT_FACTOR;
	private TimeRange range;
	
	public TimeHandler(LayoutSource layout) {
		super(layout);
		this.clock = layout.getModel().getTrackState();
	}

	@Override
	public void endElement(String localName, CharSequence chars) {
		switch (state) {
		case NONE:
			endTag(localName);			
			break;
		case CONFIGURATION:
			// Falls through into the default branch, which returns the state to NONE.
			clock.setConfig(TimeConfig.of(factor, range));
		default:
			state = TimeState.NONE;
		}
	}

	@Override
	public void startChild(String qName, Attributes atts) {
		switch (state) {
		case NONE:
			if ("configuration".equals(qName)) {
				state = TimeState.CONFIGURATION;
				int factor = AttributeParser.getIntOrDefault(qName, atts, "factor", TimeConfig.DEFAULT_FACTOR);
				String start = AttributeParser.getString(qName, atts, "start");
				String end = AttributeParser.getString(qName, atts, "end");
				
				this.factor = factor;
				this.range = TimeRange.parse(start, end);
				break;
			} else {
				failNoSubtag(qName);
				throw null;
			}
		default:
			failNoSubtag(qName);
			throw null;
		}		
	}

	@Override
	public void start(Attributes atts) {
		String time = AttributeParser.getString(getTagName(), atts, "value");
		// All three attributes are read before clear and the clock updates, so the clock changes
		// only after every attribute has been read.
		int value = TimeFormat.parseTime(time);
		boolean paused = AttributeParser.getBoolOrDefault(getTagName(), atts, "paused", false);
		
		clear();
		clock.updatePaused(paused);
		clock.setTimeValue(value);
		
		state = TimeState.NONE;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public String getTagName() {
		return "time";
	}

	@Override
	public void clear() {
		factor = TimeConfig.DEFAULT_FACTOR;
		range = TimeConfig.DEFAULT_RANGE;
	}

}
