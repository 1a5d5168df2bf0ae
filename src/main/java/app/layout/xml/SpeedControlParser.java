/*
 * Parses a speed-control element into a SpeedProfile. start sizes a speeds array from count,
 * capped at 128 steps by default, and also a backward array of the same length when
 * direction-specific is true. Each speed child stores its unit-converted value at the index given
 * by its step attribute. getSpeeds and getBackwardSpeeds build profiles from those arrays, and
 * speedAt and getBackwardSpeedAt resample them to a requested step count. Steps that never appear
 * keep Java's default 0f.
 */
package app.layout.xml;

import app.railway.control.SpeedProfile;
import app.util.SpeedUnit;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

public final class SpeedControlParser extends BaseXmlParser<SpeedProfile> {
    private float[] speeds;
    private float[] backwardSpeeds;
    private SpeedUnit speedUnit;
    private SpeedControlState state;

    enum SpeedControlState {
        NONE, STEP;
    }

    public SpeedControlParser(LayoutSource context) {
        super(context);
        this.state = SpeedControlState.NONE;
    }

    /**
     * Resamples the forward profile built from speeds to the given number of steps.
     */
    public SpeedProfile speedAt(int steps) { return SpeedProfile.resample(getSpeeds(), steps); }

    @Override
    public void endElement(final String e, CharSequence v) {
        switch (state) {
            case NONE: {
                endTag(e);
                return;
            }
            case STEP: {
                this.state = SpeedControlState.NONE;
                return;
            }
        }
    }

    @Override
    public void startChild(final String e, final Attributes a) {
        switch (state) {
            default:
                failNoSubtag(e);
                return;
            case NONE: {
                if ("speed".equals(e)) {
                    this.state = SpeedControlState.STEP;
                    final int step = AttributeParser.getInt(e, a, "step");
                    // A step outside the array, for example step 130 when the array has 128
                    // entries, is skipped without an error; the state is still STEP, so the
                    // closing tag stays balanced.
                    if (step >= 0 && step < speeds.length) {
                        // A backward array exists only in direction-specific mode, which needs
                        // forward and backward attributes; otherwise a single value attribute is
                        // read.
                        if (backwardSpeeds != null) {
                            float fwd = AttributeParser.getFloat(e, a, "forward");
                            float bwd = AttributeParser.getFloat(e, a, "backward");
                            speeds[step] = speedUnit.apply(fwd);
                            backwardSpeeds[step] = speedUnit.apply(bwd);
                        } else {
                            float f = AttributeParser.getFloat(e, a, "value");
                            speeds[step] = speedUnit.apply(f);
                        }
                    }
                    return;
                }
                failNoSubtag(e);
                return;
            }
        }
    }

    @Override
    public void start(Attributes a) {
        readWithCount(a, 127);
    }

    public void readWithCount(Attributes a, int maxStep) {
        final String e = getTagName();
        super.start(a);
        // A missing count, or one below 0 or above maxStep + 1, gives maxStep + 1 entries; with
        // maxStep 127 a count of 200 gives 128. A count of 0 is kept, so every step is then
        // skipped.
        int len = AttributeParser.getIntOrDefault(e, a, "count", maxStep + 1);
        if (len < 0 || len > maxStep + 1) len = maxStep + 1;
        this.speeds = new float[len];
        if (AttributeParser.getBoolOrDefault(e, a, "direction-specific", false)) backwardSpeeds = new float[len];
        this.speedUnit = parseSpeedUnit(e, a);
        this.state = SpeedControlState.NONE;
    }

    @Override public SpeedProfile getValue() { return getSpeeds(); }

    public SpeedProfile getBackwardSpeedAt(int steps) { return SpeedProfile.resample(getBackwardSpeeds(), steps); }

    @Override public String getTagName() { return "speed-control"; }

    @Override
    public void clear() {
        // After clear both arrays and the unit are null until start or readWithCount sets them
        // again.
        speedUnit = null;
        this.speeds = null;
        this.backwardSpeeds = null;
    }

    public SpeedProfile getSpeeds() { return SpeedProfile.fromPoints(speeds); }

    public SpeedProfile getBackwardSpeeds() { return SpeedProfile.fromPoints(backwardSpeeds); }
}
