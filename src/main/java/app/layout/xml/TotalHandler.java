/*
 * Reads a total element with optional distance and time children, each parsed with a unit from its
 * attributes. It returns them as a two-element Number array. The state field marks which child's
 * text is pending. clear resets both units to defaults and both values to zero.
 */
package app.layout.xml;

import app.util.DurationUnit;
import app.util.LengthUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TotalHandler extends BaseXmlParser<Number[]> {

    enum TotalState {
        NONE,
        DISTANCE,
        TIME,
    }

    private TotalState state = TotalState.NONE;

    private LengthUnit distanceUnit;
    private DurationUnit timeUnit;

    private double distance;
    private long   time;


    public TotalHandler(LayoutSource context) { super(context); }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {
            case NONE     -> endTag(tag);
            case DISTANCE -> {
                // The parsed value is divided by 100, so a result of 250 becomes 2.5.
                distance = parseFloat(tag, content, distanceUnit) / 100d;
                state = TotalState.NONE;
            }
            case TIME -> {
                // The parsed value is scaled by one billion and truncated to a long, so 1.5
                // becomes 1_500_000_000.
                time = (long)(parseFloat(tag, content, timeUnit) * 1_000_000_000d);
                state = TotalState.NONE;
            }
        }
    }

    @Override
    public void startChild(String tag, Attributes attr) {
        switch (state) {
            case NONE -> {
                if ("distance".equals(tag)) {
                    state = TotalState.DISTANCE;
                    // Distance uses the default-unit parser, while time falls back to
                    // DurationUnit.BASE when no unit is given.
                    distanceUnit = parseDefaultUnit(tag, attr);
                } else if ("time".equals(tag)) {
                    state = TotalState.TIME;
                    timeUnit = parseUnit(tag, attr, DurationUnit.BASE);
                } else failNoSubtag(tag);
            }

            default -> failNoSubtag(tag);
        }
    }

    @Override
    public void start(final Attributes attr) {
        super.start(attr);
        state = TotalState.NONE;
    }

    @Override
    public Number[] getValue() {
        // Index 0 is the distance as a Double and index 1 is the time as a Long. A value not read
        // since the last clear stays 0.
        return new Number[] { Double.valueOf(distance), Long.valueOf(time) };
    }

    @Override
    public String getTagName() { return "total"; }

    @Override
    public void clear() {
        distanceUnit = LengthUnit.DEFAULT;
        timeUnit = DurationUnit.BASE;

        distance = 0;
        time     = 0;
    }

    public double getDistance() { return distance; }

    public long getTime() { return time; }

}
