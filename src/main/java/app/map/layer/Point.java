/*
 * Immutable position with a compass direction, used as the elements of the perimeter rings that
 * LayoutBase builds. Equality needs exact coordinates and the same direction.
 */
package app.map.layer;

import app.map.item.Direction;

public final class Point {
    private final double x;
    private final double y;
    private final Direction direction;
    
    public Point(double x, double y, Direction direction) {
        this.x = x;
        this.y = y;
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Point other = (Point) obj;
        // Compares doubles with !=, so 0.0 equals -0.0, but a NaN coordinate makes a point unequal
        // to any other point.
        if (x != other.x)
            return false;
        if (y != other.y)
            return false;
        if (direction != other.direction)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Truncates coordinates to int, so 0.5 and 0.9 hash alike; equal points still always hash
        // alike. The direction must not be null here.
        result = prime * result + (int) x;
        result = prime * result + (int) y;
        result = prime * result + direction.getValue();
        return result;
    }

    @Override
    public String toString() {
        return "Point (" + x + ", " + y + ") -> " + direction.toString(); 
    }
}
