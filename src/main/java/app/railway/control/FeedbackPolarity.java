/*
 * Value-mapped feedback polarity enum with one constant, INVERTED, of value 0. Its label is
 * translated at construction and returned by toString.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum FeedbackPolarity implements ValueEnum<FeedbackPolarity> {
    INVERTED(0, "feedback.inverted"); //$NON-NLS-1$

    // ===========================================================

    private static final EnumValueMap<FeedbackPolarity> cache
            = EnumValueMap.of(values());

    private final int value;

    private final String label;

    FeedbackPolarity(int v, String m) {
        value = v;
        label = Messages.translate(m);
    }

    // ===========================================================

    @Override
    public FeedbackPolarity forValue(int variant) {
        // Any value missing from the cache falls back to INVERTED, so with this single constant
        // every value decodes to INVERTED.
        return cache.getOrDefault(variant, INVERTED);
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
