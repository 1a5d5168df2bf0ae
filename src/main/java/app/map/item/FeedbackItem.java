/*
 * Base for grid items bound to a rolling-stock feedback. It holds a placeable part, a text
 * direction and a replaceable feedback Slot. Subclasses extend writeAttributes, matches and
 * writeChild, and call the super versions so that the text attribute, the part comparison and the
 * feedback reference are kept. Every such item reports the TRACK kind.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.RollingStock;
import app.text.TextDirection;
import app.util.Comparisons;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * Defines a base class for board items on a grid location that are linked to a feedback.
 */
public abstract class FeedbackItem extends GridItem implements HasPlaceable {
    private final Placeable placeable;
    private final TextDirection direction;
    /**
     * Volatile and replaced whole by setFeedbackRef, so readers on other threads see the latest
     * Slot.
     */
    private volatile Slot<RollingStock> feedbackRef;

    public FeedbackItem(final int columnNumber, final int rowNumber,
            final int width, final int height, final Placeable placeable,
            final TextDirection direction) {
        super(columnNumber, rowNumber, width, height);
        this.placeable = placeable;
        this.direction = direction;
        feedbackRef = Slot.empty();
    }

    @Override
    public Placeable getElement() {
        return placeable;
    }

    @Override
    protected void writeAttributes(final XmlOutput output) {
        super.writeAttributes(output);
        // The text direction is always written, even when horizontal.
        output.attribute("text", AttributeParser.enumToXmlName(direction));
    }

    @Override
    protected boolean matches(final MapItem other) {
        final FeedbackItem item = (FeedbackItem) other;
        // The part is compared through Comparisons.equalObjects, while direction and feedback are
        // compared by identity. other must be a FeedbackItem.
        return super.matches(other)
                && Comparisons.equalObjects(placeable, item.placeable)
                && direction == item.direction && getFeedback() == item.getFeedback();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // Subclasses call this after writing their own reference and combine the two results.
        return LayoutXmlWriter.writeRef(output, "feedback", getFeedback());
    }

    @Override
    public ItemKind getKind() {
        return ItemKind.TRACK;
    }

    public void setFeedbackRef(final RollingStock feedback) {
        // A null feedback resets to an empty Slot. Otherwise the feedback's profile Slot is
        // stored, and getFeedback reads through it.
        feedbackRef = feedback == null ? Slot.empty() : feedback.getProfile();
    }

    /**
     * Retrieves the rolling stock associated with this feedback item.
     * @return the rolling stock or null if no rolling stock has been set
     */
    public RollingStock getFeedback() {
        return feedbackRef.get();
    }

    public TextDirection getDirection() {
        return direction;
    }
}
