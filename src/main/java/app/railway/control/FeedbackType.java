package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/** List of module feedback port types. */
public enum FeedbackType implements IntValued<FeedbackType>, Named {

    /** A feedback port noticing a train being on the track section. */
    OCCUPANCY(        1),

    /** A feedback port noticing a contact being opened / closed. */
    REED     (2),

    /** Uses binary feedback to notice a light barrier state. */
    LIGHT_BARRIER(3, 1, "light.barrier"),

    /** A push button. */
    BUTTON(       4),

    /** Eight bit value from 0 to 255. */
    VALUE(        5, 8, "value"),

    /** An unsupported feedback port. */
    OTHER(        0);

    /**
     * Lookup by numeric value, with OTHER at 0.
     */
    private static final EnumValueMap<FeedbackType> VALUES = EnumValueMap.of (FeedbackType.values());

    private final int    value;
    private final int    bitWidth;
    private final String label;

    private FeedbackType (int value) {
        this.value    = value;
        this.bitWidth = 1;
        // The message key comes from the lower-cased constant name, e.g. REED gives
        // "feedback.type.reed", so renaming a constant changes its key. toLowerCase uses the
        // default locale.
        this.label    = Messages.translate ("feedback.type." + name().toLowerCase());
    }

    private FeedbackType (int value, int bitWidth, String name) {
        this.value    = value;
        this.bitWidth = bitWidth;
        // Explicit key part for constants whose key does not follow the constant name, e.g.
        // "light.barrier".
        final String _name = Messages.translate ("feedback.type." + name);
        // Only multi-bit types get a width suffix: VALUE becomes "... (8-bit)", while
        // LIGHT_BARRIER (1 bit) gets none.
        this.label     = bitWidth > 1 ? _name + " (" + bitWidth + "-bit)" : _name;
    }

    /** @return the bit mask for extracting feedback bits */
    public int getMask() {
        // Width 1 gives 1, width 8 gives 255. Java masks the shift count, so a width of 32 would
        // wrap to 0.
        return (1 << bitWidth) - 1;
    }

    /**
     * @return the maximum possible numeric value for this feedback type.
     */
    public int getMaxValue() {
        // Same formula as the mask, because values are unsigned: 255 for VALUE, 1 for single-bit
        // ports.
        return (1 << bitWidth) - 1;
    }

    /** @return whether this feedback type is a multi-bit value. */
    public boolean isMultiBit() {
        return bitWidth > 1;
    }

    /** @return whether this feedback type is a push button. */
    public boolean isButton() {
        return this == BUTTON;
    }

    @Override public boolean isValid() {
        return this != OTHER;
    }

    @Override public String toString() {
        return label;
    }

    public boolean isOccupancyFeedback() {
        return this == OCCUPANCY;
    }

    public boolean isOccupancy() {
        return this == OCCUPANCY;
    }

    @Override public FeedbackType forValue (int value) {
        // An unknown value returns the receiver rather than OTHER.
        return VALUES.getOrDefault (value, this);
    }

    @Override public int getValue() {
        return value;
    }

}
