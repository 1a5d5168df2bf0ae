/*
 * Immutable pair of double width and height, compared by exact == on both fields, with ZERO as a
 * shared empty size.
 */
package app.drawing;

import app.util.Hashing;

public final class Dimension {

    public static final Dimension ZERO = new Dimension(0.0, 0.0);
    public final double width;
    public final double height;

    public Dimension(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public final double getHeight() {
        return height;
    }

    public Dimension withSize(double width, double height) {
        // Returns this when both values match, so no allocation happens for an unchanged size; a
        // NaN argument never matches and always yields a new instance.
        if (this.width == width && this.height == height) {
            return this;
        } else {
            return new Dimension(width, height);
        }
    }

    public boolean sameSize(Dimension other) {
        // Plain == means NaN sizes never match each other, although equals still accepts the same
        // instance through its identity check.
        return this.width == other.width && this.height == other.height;
    }

    public final double getWidth() {
        return width;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return sameSize((Dimension) obj);
    }

    @Override
    public final int hashCode() {
        int result = 1;
        result = 31 * result + Hashing.hash(width);
        result = 31 * result + Hashing.hash(height);
        return result;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
