/*
 * Part of a turntable on a grid area. It extends the feedback item with an integer offset and a
 * replaceable Turntable reference held in a Slot. Saving adds the offset after the inherited
 * attributes only when it is non-zero. The child step writes the turntable reference before the
 * inherited feedback reference. matches adds offset and turntable identity to the feedback checks.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.Turntable;
import app.text.TextDirection;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines an item that represents part of a turntable.
 */
public final class TurntableItem extends FeedbackItem {
    private final int offset;
    private volatile Slot<Controller> turntableRef;

    public TurntableItem(final int columnNumber, final int rowNumber, final int width,
            final int height, final Placeable part, final TextDirection direction,
            final int offset) {
        super(columnNumber, rowNumber, width, height, part, direction);
        this.offset = offset;
        turntableRef = Slot.empty();
    }

    public void setTurntableRef(final Turntable turntable) {
        turntableRef = turntable == null ? Slot.empty() : turntable.getProfile();
    }

    @Override
    protected void writeAttributes(final XmlOutput output) {
        super.writeAttributes(output);
        final int currentOffset = getOffset();
        // Offset 0 is the default and is omitted. For example, offset 3 writes offset=3.
        if (currentOffset != 0) {
            output.attribute("offset", currentOffset);
        }
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Unchecked cast, so other must be a TurntableItem.
        final TurntableItem item = (TurntableItem) other;
        return super.matches(other) && offset == item.offset
                && getTurntable() == item.getTurntable();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // The turntable reference is written through the writeRef overload without an element
        // name. The feedback reference from super follows, and the non-short-circuit or reports
        // true if either one was written.
        final boolean anyWritten = LayoutXmlWriter.writeRef(output, getTurntable());
        return super.writeChild(output) | anyWritten;
    }

    @Override
    public String getItemName() {
        return "turntable-item";
    }

    public int getOffset() {
        return offset;
    }

    public Turntable getTurntable() {
        // Casts the Controller held by the current Slot to Turntable.
        return (Turntable) turntableRef.get();
    }
}
