package app.map.layer;

/**
 * An {@link Item} that has an editable size.
 */
public interface SizedTarget extends Item {

    /**
     * Sets the size of this item.
     *
     * @param newWidth  New width
     * @param newHeight New height
     */
    void setSize2(int newWidth, int newHeight);
}
