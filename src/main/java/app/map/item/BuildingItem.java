package app.map.item;

/**
 * Defines a map item that represents a building.
 */
public final class BuildingItem extends GridItem {
    public BuildingItem(final int columnNumber, final int rowNumber, final int width,
            final int height) {
        super(columnNumber, rowNumber, width, height);
    }

    @Override
    public String getItemName() {
        return "building-item";
    }
}
