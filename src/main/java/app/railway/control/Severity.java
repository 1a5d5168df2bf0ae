package app.railway.control;

import app.drawing.Color2;
import app.util.EnumValueMap;
import app.util.IntValued;

/** Describes a severity level of any monitored event. */
public enum Severity implements IntValued<Severity> {

    /** A quality level indicating no quality at all. */
    NONE(0, Color2.GRAY),

    /** A quality level stating a normal and optimal value. */
    GOOD (1,       Color2.DEFAULT_GREEN),

    /** A quality level stating that the measured value is not out of range, but it is far from the nominal value. */
    WARNING(2,Color2.GOLDENROD),

    /** A quality level stating that the measured value is out of safe range. */
    EMERGENCY(3,Color2.CRIMSON),

    /** A level of temperature representing a cold ambient. */
    COOL(4,    Color2.AZURE),

    /** A level of temperature representing a warm ambient. */
    WARM(5,    Color2.BRIGHT_ORANGE),

    /** A level of temperature representing a critical value. */
    HOT (6,   Color2.DEFAULT_RED);

    /**
     * Lookup by numeric value. The values 0 to 6 must stay distinct.
     */
    private static final EnumValueMap<Severity> VALUES = EnumValueMap.of (values());

    private final int    value;
    private final Color2 color;

    private Severity (int value, Color2 color) {
        this.value = value;
        this.color = color;
    }

    @Override public Severity forValue (int value) {
        // An unknown value returns the receiver, not NONE. For example, GOOD.forValue(9) yields
        // GOOD, so the constant used as receiver acts as the default.
        return VALUES.getOrDefault (value, this);
    }

    @Override public int getValue() {
        return value;
    }

    public Color2 getColor() {
        return color;
    }

}
