/*
 * Parses a feedbacks element into a FeedbackSet. start allocates the list, using the count
 * attribute as its capacity, and reads the element's default length unit. Each feedback child
 * resolves a RollingStock by name, converts its position into a distance and appends the pair as a
 * BlockPosition. state only records whether a feedback child is open, so that child's closing tag
 * returns to NONE and the next closing tag ends the whole element.
 */
package app.layout.xml;

import app.railway.control.BlockPosition;
import app.railway.control.FeedbackSet;
import app.railway.control.RollingStock;
import app.util.DequeList;
import app.util.LengthUnit;
import app.xml.AttributeParser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FeedbacksParser extends BaseXmlParser<FeedbackSet> {
    private FeedbacksState state;

    private List<BlockPosition> feedbacks;
    private LengthUnit unit;

    enum FeedbacksState {
        NONE, FEEDBACK;
    }

    public FeedbacksParser(LayoutSource context) {
        super(context);
        this.state = FeedbacksState.NONE;
    }

    @Override
    public void endElement(final String e, CharSequence v) {
        switch (state) {
            case NONE: {
                endTag(e);
                return;
            }
            case FEEDBACK: {
                this.state = FeedbacksState.NONE;
                return;
            }
        }
    }

    @Override
    public void startChild(final String e, final Attributes a) throws SAXException {
        switch (state) {
            default:
                failNoSubtag(e);
                return;
            case NONE: {
                if ("feedback".equals(e)) {
                    state = FeedbacksState.FEEDBACK;
                    RollingStock rs = lookupNamedEntry(e, a, getContext().getTurntable());
                    float pos = AttributeParser.getFloatOrDefault(e, a, "position", BlockPosition.UNSET_POSITION);
                    // An absent position falls back to BlockPosition.UNSET_POSITION, which also
                    // passes through the unit conversion; the child's own unit attribute, if any,
                    // overrides the element default.
                    final float dist = parseUnit(e, a, unit).apply(pos);
                    feedbacks.add(BlockPosition.of(rs, dist));
                    return;
                }
                failNoSubtag(e);
                return;
            }
        }
    }

    @Override
    public void start(Attributes a) {
        final String e = getTagName();
        int len = AttributeParser.getIntOrDefault(e, a, "count", 0);
        // count only sizes the list; a negative count is clamped to zero capacity.
        this.feedbacks = DequeList.withCapacity(Math.max(0, len));
        this.unit = parseDefaultUnit(e, a);
        this.state = FeedbacksState.NONE;
    }

    @Override public FeedbackSet getValue() { return buildFeedbacks(); }

    @Override public String getTagName() { return "feedbacks"; }

    @Override
    public void clear() {
        // After clear the list is null until start allocates a new one, so start must come before
        // any feedback child.
        feedbacks = null;
        unit = LengthUnit.DEFAULT;
    }

    public FeedbackSet buildFeedbacks() { return FeedbackSet.of(feedbacks); }
}
