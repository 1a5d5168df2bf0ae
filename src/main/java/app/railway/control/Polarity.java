package app.railway.control;

import app.util.Messages;

/**
 * Polarity values, each with a numeric code and a translated label that toString returns. UNKNOWN,
 * with code 0, is the only value isKnown rejects.
 */
public enum Polarity {
    NORMAL(1, Messages.translate("polarity.normal")),

    INVERTED(2, Messages.translate("polarity.inverted")),

    UNKNOWN(0, Messages.translate("polarity.unknown"));

    private final int code;
    private final String label;

    private Polarity(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public boolean isNormal() {
        return this == NORMAL;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    public String toString() {
        return label;
    }

    public boolean isInverted() {
        return this == INVERTED;
    }
}
