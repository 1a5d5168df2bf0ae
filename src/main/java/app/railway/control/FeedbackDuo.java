/*
 * Holds two rolling-stock references plus a width and height, and reports the duo
 * speed-measurement type. The stocks sit in slots from blockRef and are read through them on each
 * access. Equality therefore compares, by identity, whatever the slots hold at that moment.
 * DEFAULT has no stocks and a size of 100 by 100.
 */
package app.railway.control;

import app.util.Slot;

public final class FeedbackDuo extends BlockResolver {
    public static FeedbackDuo DEFAULT = create(null, null, 100F, 100F);

    private final Slot<RollingStock> first;
    private final Slot<RollingStock> second;
    private final float width;
    private final float height;

    public static FeedbackDuo create(RollingStock first, RollingStock second, float width, float height) {
        return new FeedbackDuo(blockRef(first), blockRef(second), width, height);
    }

    public SpeedMeasurementType getPath() {
        return SpeedMeasurementType.DUO;
    }

    private FeedbackDuo(Slot<RollingStock> first, Slot<RollingStock> second, float width, float height) {
        this.first = first;
        this.second = second;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public RollingStock getFirst() {
        return first.get();
    }

    public RollingStock getSecond() {
        return second.get();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (FeedbackDuo.class != obj.getClass()) return false;
        FeedbackDuo duo = (FeedbackDuo) obj;
        // Stocks are compared by reference, not with equals.
        if (getFirst() != duo.getFirst()) return false;
        if (getSecond() != duo.getSecond()) return false;
        // Sizes are compared exactly, so NaN sizes make two distinct instances unequal.
        if (width != duo.width) return false;
        if (height != duo.height) return false;
        return true;
    }

    public int hashCode() {
        // Only the sizes are hashed, so duos of the same size hash alike whatever their stocks.
        int result = 31 + Float.floatToIntBits(width);
        result = 31 * result + Float.floatToIntBits(height);
        return result;
    }

    public String toString() {
        return "Feedback duo";
    }
}
