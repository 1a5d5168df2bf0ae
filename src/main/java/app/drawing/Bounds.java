/*
 * Immutable axis-aligned rectangle stored as a top-left corner plus a size. The min and X/Y
 * getters return the corner, and the max getters add the size to it. intersects tests overlap
 * against another rectangle given as raw numbers.
 */
package app.drawing;

public final class Bounds {
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Bounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    public double getMaxY() {
        return y + height;
    }

    public double getWidth() {
        return width;
    }

    public double getMinX() {
        return x;
    }

    public double getMinY() {
        return y;
    }

    public double getX() {
        return x;
    }

    public double getMaxX() {
        return x + width;
    }

    public double getY() {
        return y;
    }

    /**
     * Any non-positive width or height on either side gives false. Otherwise both boxes must
     * strictly cross on each axis, so touching edges do not count. For example, this (0,0,10,10)
     * against (10,0,5,5) gives oX=15>0, but aWidth=10 is not >10, so the result is false.
     */
    public boolean intersects(double otherX, double otherY, double otherWidth, double otherHeight) {
        double aWidth = this.width;
        double aHeight = this.height;
        if (otherWidth <= 0 || otherHeight <= 0 || aWidth <= 0 || aHeight <= 0) {
            return false;
        }
        double aX = this.x;
        double aY = this.y;
        double oX = otherWidth + otherX;
        double oY = otherHeight + otherY;
        // From here aWidth and aHeight hold this box's right and bottom edges, not its size.
        aWidth += aX;
        aHeight += aY;
        return (oX < otherX || oX > aX) &&
                (oY < otherY || oY > aY) &&
                (aWidth < aX || aWidth > otherX) &&
                (aHeight < aY || aHeight > otherY);
    }

    @Override
    public String toString() {
        return "Bounds x=" + x + ", y=" + y + ", width=" + width + ", height=" + height;
    }

}
