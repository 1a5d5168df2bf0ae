package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.LayoutItem;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines a map item that represents a decoupler.
 */
public final class DecouplerItem extends TrackBaseItem {
    private volatile Slot<Controller> decouplerRef;

    public DecouplerItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction location, final Placeable part) {
        super(columnNumber, rowNumber, layer, location, part);
        decouplerRef = Slot.empty();
    }

    public void setDecouplerRef(final LayoutItem decouplerItem) {
        // A null decoupler resets the reference to an empty slot, so getDecoupler then returns
        // null.
        decouplerRef = decouplerItem == null ? Slot.empty() : decouplerItem.getProfile();
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Throws ClassCastException for other item types. The decoupler is compared by identity.
        return super.matches(other)
                && getDecoupler() == ((DecouplerItem) other).getDecoupler();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // Returns whatever writeRef reports for the decoupler reference.
        return LayoutXmlWriter.writeRef(output, "decoupler", getDecoupler());
    }

    @Override
    public String getItemName() {
        return "decoupler-item";
    }

    /**
     * Retrieves the decoupler associated with this decoupler item.
     * @return the decoupler or null if it has not been set
     */
    public LayoutItem getDecoupler() {
        return (LayoutItem) decouplerRef.get();
    }
}
