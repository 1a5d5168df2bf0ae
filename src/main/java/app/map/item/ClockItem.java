package app.map.item;

/**
 * Defines a map item that represents a clock.
 */
public final class ClockItem extends GridItem {
    public ClockItem(final int columnNumber, final int rowNumber, final int width,
            final int height) {
        super(columnNumber, rowNumber, width, height);
    }

    @Override
    public String getItemName() {
        return "clock-item";
    }
}
