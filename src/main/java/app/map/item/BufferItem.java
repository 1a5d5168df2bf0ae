package app.map.item;

/**
 * Defines an item that represents a buffer stop.
 */
public final class BufferItem extends TrackBaseItem {
    public BufferItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction direction, final Placeable part) {
        super(columnNumber, rowNumber, layer, direction, part);
    }

    @Override
    public String getItemName() {
        return "buffer-item";
    }
}
