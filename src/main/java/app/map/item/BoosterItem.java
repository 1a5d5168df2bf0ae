package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Block2;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines a map item that represents a booster input.
 */
public final class BoosterItem extends GridItem {
    private volatile Slot<Block2> boosterRef;

    public BoosterItem(final int columnNumber, final int rowNumber, final int width,
            final int height) {
        super(columnNumber, rowNumber, width, height);
        boosterRef = Slot.empty();
    }

    public void setBoosterRef(final Block2 booster) {
        // A null booster resets the reference to an empty slot, so getBooster then returns null.
        boosterRef = booster == null ? Slot.empty() : booster.getProfile();
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Throws ClassCastException for other item types. The booster is compared by identity.
        return super.matches(other) && getBooster() == ((BoosterItem) other).getBooster();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        return LayoutXmlWriter.writeRef(output, "booster", getBooster());
    }

    @Override
    public String getItemName() {
        return "booster-item";
    }

    /**
     * Retrieves the booster associated with this board item.
     * @return the booster or null if no booster has been set
     */
    public Block2 getBooster() {
        return boosterRef.get();
    }
}
