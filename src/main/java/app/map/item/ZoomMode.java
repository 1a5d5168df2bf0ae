/*
 * Zoom modes, each with a stored integer value and a translated label, looked up by value through
 * a shared map built from all constants.
 */
package app.map.item;

import app.railway.control.ValueEnum;
import app.util.EnumValueMap;
import app.util.Messages;

public enum ZoomMode implements ValueEnum<ZoomMode> {
    GRID(0, "switchboard.grid.default"), FIT(1, "switchboard.zoom.fit.default");

    private static final EnumValueMap<ZoomMode> LOOKUP = EnumValueMap.of(values());
    private final int value;
    private final String label;

    ZoomMode(final int value, final String key) {
        this.value = value;
        // The label is translated once, when the constant is created.
        label = Messages.translate(key);
    }

    @Override
    public ZoomMode forValue(final int value) {
        // Values not in the map fall back to GRID. For example, 1 yields FIT and 5 yields GRID.
        return LOOKUP.getOrDefault(value, GRID);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
