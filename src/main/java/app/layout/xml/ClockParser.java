/*
 * Reads a clock element. Its start attributes set the paused flag and the current time on the
 * track state's ClockSource. An optional configuration child supplies an acceleration factor and a
 * time window, which are sent to the same sink as one TimeConfig when that child closes.
 * ClockState records whether the parser is inside configuration, so any other child, or any child
 * nested in configuration, fails. getValue yields nothing because every result goes straight to
 * the sink.
 */
package app.layout.xml;

import app.railway.control.Clock;
import app.railway.control.ClockSource;
import app.railway.control.TimeConfig;
import app.railway.control.TimeRange;
import app.util.TimeFormat;
import app.util.Weekday;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

/**
 * Creates all settings for the clock within a layout.
 */
public final class ClockParser extends BaseXmlParser<Object> {
    /**
     * The new acceleration factor.
     */
    private int factor;
    /**
     * The new time window.
     */
    private TimeRange configurationRange;
    /**
     * The state of this parser.
     */
    private ClockState state = ClockState.NONE;

    /**
     * A sink for the clock.
     */
    private final ClockSource clockSink;

    public ClockParser(LayoutSource source) {
        super(source);

        // Only factor is set here, so configurationRange stays null until start() calls clear() or
        // a configuration child is read.
        this.factor = TimeConfig.DEFAULT_FACTOR;
        this.clockSink = source.getModel().getTrackState();
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        switch (state) {
        case NONE:
            endTag(name);
            break;
        case CONFIGURATION:
            // There is no break here on purpose: after the configuration is pushed, control falls
            // through so the state returns to NONE.
            clockSink.setConfig(TimeConfig.of(factor, configurationRange));
        default:
            state = ClockState.NONE;
            break;
        }
    }

    @Override
    public void startChild(String name, Attributes att) {
        switch (state) {
        case NONE:
            if ("configuration".equals(name)) {
                state = ClockState.CONFIGURATION;

                int newFactor = AttributeParser.getIntOrDefault(name, att, "factor", TimeConfig.DEFAULT_FACTOR);
                String start = AttributeParser.getString(name, att, "start");
                String end = AttributeParser.getString(name, att, "end");

                // The attributes are read before either field is written, so if a read fails, the
                // earlier factor and range stay as they were.
                this.factor = newFactor;
                this.configurationRange = TimeRange.parse(start, end);
            } else {
                failNoSubtag(name);
            }
            break;
        default:
            failNoSubtag(name);
            break;
        }
    }

    @Override
    public void start(Attributes att) {
        String name = getTagName();

        // The start attributes are read before clear(). day defaults to MONDAY and paused to
        // false, while time has no default.
        Weekday day = AttributeParser.getEnumOrDefault(name, att, "day", Weekday.MONDAY);
        int timeOfDay = TimeFormat.parseTime(AttributeParser.getString(name, att, "time"));
        boolean paused = AttributeParser.getBoolOrDefault(name, att, "paused", false);

        // clear() resets factor and range to the TimeConfig defaults. setConfig is called only
        // when a configuration child closes, so a clock without one leaves the sink's
        // configuration untouched.
        clear();
        
        clockSink.updatePaused(paused);
        clockSink.setTimeValue(Clock.toSeconds(day, timeOfDay));
        state = ClockState.NONE;
    }

    @Override
    public Object getValue() {
        // Always null, because the clock state is written through clockSink during parsing.
        return null;
    }

    @Override
    public String getTagName() {
        return "clock";
    }

    @Override
    public void clear() {
        this.factor = TimeConfig.DEFAULT_FACTOR;
        this.configurationRange = TimeConfig.DEFAULT_RANGE;
    }

    enum ClockState {
        NONE, CONFIGURATION; }
}
