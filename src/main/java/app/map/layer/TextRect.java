/*
 * Mutable rectangle with an origin, width and height, used as label bounds. Callers set it through
 * setPosition, setSize, translate or resize and query it with contains and isDisjoint.
 */
package app.map.layer;

public final class TextRect {
    private double x;
    private double y;
    private double width;
    private double height;

    /**
     * Becomes a square of side factor and moves the origin back by half of it; at (10,10),
     * resize(4) gives a 4 by 4 box at (8,8).
     */
    public void resize(double factor) {
        double delta = 0.5 * factor;
        x -= delta;
        y -= delta;
        width = factor;
        height = factor;
    }

    public boolean isEmpty() {
        return width == 0 || height == 0;
    }

    public boolean contains(double x0, double y0) {
        // The left and top edges count as inside and the right edge does not, but the bottom edge
        // does.
        return x0 >= x && x0 < x + width && y0 >= y && y0 <= y + height;
    }

    public boolean isDisjoint(double x1, double y1, double w1, double h1) {
        double w0 = width;
        double h0 = height;
        // Returns true whenever either rectangle has zero or negative size.
        if (w1 <= 0 || h1 <= 0 || w0 <= 0 || h0 <= 0) {
            return true;
        }
        double x0 = x;
        double y0 = y;
        double x2 = x1 + w1;
        double y2 = y1 + h1;
        // From here w0 and h0 hold this rectangle's right and bottom edges, while x2 and y2 hold
        // the argument's.
        w0 += x0;
        h0 += y0;
        // Returns false only when all four range checks hold.
        return !((x2 < x1 || x2 > x0) // Check x range of r0
                && (y2 < y1 || y2 > y0) // Check y range of r0
                && (w0 < x0 || w0 > x1) // Check x range of r1
                && (h0 < y0 || h0 > y1)); // Check y range of r1
    }

    public void setPosition(double x0, double y0) {
        x = x0;
        y = y0;
    }

    public void setSize(double w, double h) {
        width = w;
        height = h;
    }

    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    @Override
    public String toString() {
        return "TextRect x=" + x + ", y=" + y + ", width=" + width + ", height=" + height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
