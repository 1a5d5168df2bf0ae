package app.map.item;

/**
 * Defines a map item that represents an item indicating the required speed for road traffic.
 */
public final class SpeedItem extends RoadBaseItem {
    public SpeedItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction direction, final LaneElement part) {
        super(columnNumber, rowNumber, layer, direction, part);
    }

    @Override
    public String getItemName() {
        return "speed-item";
    }
}
