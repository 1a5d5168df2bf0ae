/*
 * Part of a transfer table on a grid area. It extends the feedback item with a location and a
 * replaceable transfer-table reference held in a Slot. Saving writes the inherited attributes,
 * then the direction when it is known. The child step writes the transfer reference and then the
 * inherited feedback reference. matches adds location and transfer identity to the feedback
 * checks.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.AccessoryController;
import app.railway.control.Controller;
import app.text.TextDirection;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines an item that represents part of a transfer table.
 */
public final class TransferTableItem extends FeedbackItem {
    private final Direction location;
    /**
     * Volatile and replaced whole by setTransferRef. It starts empty.
     */
    private volatile Slot<Controller> transferRef;

    public TransferTableItem(final int columnNumber, final int rowNumber, final int width,
            final int height, final Placeable part, final Direction location,
            final TextDirection direction) {
        super(columnNumber, rowNumber, width, height, part, direction);
        this.location = location;
        transferRef = Slot.empty();
    }

    public void setTransferRef(final AccessoryController transfer) {
        // A null transfer resets to an empty Slot. Otherwise the transfer's profile Slot is
        // stored, and getTransfer reads through it.
        transferRef = transfer == null ? Slot.empty() : transfer.getProfile();
    }

    @Override
    protected void writeAttributes(final XmlOutput output) {
        super.writeAttributes(output);
        // An unknown location is left out rather than written as a code.
        if (getLocation().isKnown()) {
            output.attribute("direction", location.getCode());
        }
    }

    @Override
    protected boolean matches(final MapItem other) {
        final TransferTableItem item = (TransferTableItem) other;
        // Unchecked cast, so other must be a TransferTableItem.
        return super.matches(other) && location == item.location
                && getTransfer() == item.getTransfer();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // The transfer reference is written first, through the writeRef overload without an
        // element name. The feedback reference from super follows, and the non-short-circuit or
        // reports true if either one was written.
        final boolean anyWritten = LayoutXmlWriter.writeRef(output, getTransfer());
        return super.writeChild(output) | anyWritten;
    }

    public Direction getLocation() {
        return location;
    }

    @Override
    public String getItemName() {
        return "transfer-table-item";
    }

    public AccessoryController getTransfer() {
        return (AccessoryController) transferRef.get();
    }
}
