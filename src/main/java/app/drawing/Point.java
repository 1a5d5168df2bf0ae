/*
 * Immutable 2D point with double coordinates, compared by exact == on x and y, with ORIGIN as a
 * shared (0,0).
 */
package app.drawing;

import app.util.Hashing;

public final class Point {

    public static final Point ORIGIN = new Point(0.0, 0.0);

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final double getX() {
        return x;
    }

    public boolean sameLocation(Point other) {
        // Uses exact == on both fields, so 0.1+0.2 will not match 0.3, and NaN coordinates never
        // match.
        return this.x == other.x && this.y == other.y;
    }

    public final double getY() {
        return y;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return sameLocation((Point) obj);
    }

    @Override
    public final int hashCode() {
        int result = 1;
        result = 31 * result + Hashing.hash(x);
        result = 31 * result + Hashing.hash(y);
        return result;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
