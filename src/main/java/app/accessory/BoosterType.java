/*
 * Maps integer codes to a fixed set of booster kinds, each with a display label that toString
 * returns. Lookups use one value map built from all constants. fromValue falls back to UNKNOWN,
 * while forValue falls back to the constant it is called on. isSpeed and isBooster each select a
 * separate pair of constants.
 */
package app.accessory;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum BoosterType implements IntValued<BoosterType> {
    UNKNOWN(0, Messages.translate("unknown")),
    UCON_BOOSTER(1, "\u03bcCon-Booster"),
    RAILSPEED(2, "RAILspeed"),
    LODI_BOOSTER(3, "LoDi-Booster"),
    CDE(4, "CDE"),
    TRAINSPEED(5, "LoDi-TrainSpeed"),

    ;

    private static final EnumValueMap<BoosterType> lookup = EnumValueMap.of(values());

    private final int value;
    private final String label;

    private BoosterType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public static BoosterType fromValue(int value) {
        return lookup.getOrDefault(value, UNKNOWN);
    }

    public boolean isSpeed() {
        return this == RAILSPEED || this == TRAINSPEED;
    }

    @Override
    public BoosterType forValue(int value) {
        // Unlike fromValue, an unmatched code returns this constant, so RAILSPEED.forValue(99)
        // gives RAILSPEED.
        return lookup.getOrDefault(value, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isBooster() {
        return this == UCON_BOOSTER || this == LODI_BOOSTER;
    }

}
