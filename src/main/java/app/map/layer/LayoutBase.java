/*
 * Geometry helpers for placing items around a rectangle. perimeterPoints builds the ring of edge
 * points, normalizeRing moves equal neighbouring indices into that ring apart, and selectPoints
 * turns the indices into points. The source layer is only stored.
 */
package app.map.layer;

import app.map.item.Direction;

public abstract class LayoutBase {
    private final TableLayer<?> source;

    public LayoutBase(TableLayer<?> source) {
        this.source = source;
    }

    /**
     * Treats the array as a ring and, wherever two neighbours hold the same value, moves entries
     * to the previous or next value modulo maxValue. Every non-negative entry must be below
     * maxValue, or the count step throws. For example, with maxValue 8, [4,4,4,0] gives [3,4,5,0]:
     * the entry after the run goes up and the first one goes down.
     */
    protected static void normalizeRing(int[] menuIndices, int maxValue) {
        int length = menuIndices.length;
        if (length < 2) {
            return;
        }
        int[] counts = new int[maxValue];
        for (int i = 0; i < length; ++ i) {
            int cur = menuIndices[i];
            if (cur >= 0) {
                ++ counts[cur];
            }
        }
        for (int i = 0; i < length; ++ i) {
            int i1 = (i + 1) % length;
            int cur = menuIndices[i];
            if (cur != menuIndices[i1]) {
                continue;
            }
            int i2 = (i + length - 1) % length;
            int i3 = (i1 + 1) % length;
            int prev = (cur + maxValue - 1) % maxValue;
            int next = (cur + 1) % maxValue;
            if (menuIndices[i3] == cur) {
                // At least three adjacent equal entries: increment the following
                // ones, and decrement the entry at i and the equal ones before it
                do {
                    menuIndices[i3] = next;
                    i3 = (i3 + 1) % length;
                } while (menuIndices[i3] == cur);
                menuIndices[i] = prev;
                // Keeps decrementing backwards while the entry before already holds the new lower
                // value, so the shift does not create a fresh duplicate.
                while (menuIndices[i2] == prev) {
                    prev = (prev + maxValue - 1) % maxValue;
                    menuIndices[i2] = prev;
                    i2 = (i2 + length - 1) % length;
                }
            } else if (menuIndices[i2] != prev) {
                // Two adjacent positions, but the previous position can be changed,
                // so decrement the entry at i
                menuIndices[i] = prev;
            } else {
                // The previous entry already holds prev, so increment the entry at i1
                menuIndices[i1] = next;
            }
        }
    }

    /**
     * Centres the rectangle on the origin and goes clockwise from the north-west corner, with
     * corners at plus or minus half the size and side points at cell midpoints. Width 2 and height
     * 1 give 10 points: (-1,-0.5), (-0.5,-0.5), (0.5,-0.5), (1,-0.5), (1,0), (1,0.5), (0.5,0.5),
     * (-0.5,0.5), (-1,0.5), (-1,0).
     */
    protected static Point[] perimeterPoints(int width, int height) {
        final double dX = width / 2.0;
        final double dY = height / 2.0;
        final double leftX = -dX;
        final double topY = -dY;
        final Point[] points = new Point[perimeterSize(width, height)];
        // North-west corner
        points[0] = new Point(leftX, topY, Direction.NORTH_WEST);
        int index = 1;
        // North side
        for (int i = 0; i < width; ++ i, ++ index) {
            points[index] = new Point(leftX + 0.5 + i, topY, Direction.NORTH);
        }
        // Northeast corner
        points[index ++] = new Point(dX, topY, Direction.NORTH_EAST);
        // East side
        for (int i = 0; i < height; ++ i, ++ index) {
            points[index] = new Point(dX, topY + 0.5 + i, Direction.EAST);
        }
        // Southeast corner
        points[index ++] = new Point(dX, dY, Direction.SOUTH_EAST);
        // South side
        for (int i = 0; i < width; ++ i, ++ index) {
            points[index] = new Point(dX - 0.5 - i, dY, Direction.SOUTH);
        }
        // Southwest corner
        points[index ++] = new Point(leftX, dY, Direction.SOUTH_WEST);
        // West side
        for (int y = 0; y < height; ++ y, ++ index) {
            points[index] = new Point(leftX, dY - 0.5 - y, Direction.WEST);
        }
        return points;
    }

    /**
     * Copies references, not points; each index must be below source.length.
     */
    protected static Point[] selectPoints(int[] indices, Point[] source) {
        Point[] result = new Point[indices.length];
        for (int i = 0, n = indices.length; i < n; ++ i) {
            result[i] = source[indices[i]];
        }
        return result;
    }

    protected static int perimeterSize(int width, int height) {
        // One point per cell on each of the four sides plus the four corners, which matches the
        // count perimeterPoints fills.
        return (width + height) * 2 + 4;
    }
}
