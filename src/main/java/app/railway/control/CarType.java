/*
 * Value-mapped car type enum with a single constant, NONE, of value 0, whose label is translated
 * once when the constant is created.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum CarType implements ValueEnum<CarType> {

    NONE(0, "car.none"); //$NON-NLS-1$

    // ===========================================================

    private static final EnumValueMap<CarType> cache = EnumValueMap.of(values());

    private final int value;

    private final String label;
    
    CarType(int val, String name) {
        value = val;
        label = Messages.translate(name);
    }

    @Override
    public CarType forValue(int variant) {
        // Values missing from the cache fall back to the receiver, so NONE.forValue(7) yields
        // NONE.
        return cache.getOrDefault(variant, this);
    }

    @Override
    public int getValue() {
        return value;
    }
}
