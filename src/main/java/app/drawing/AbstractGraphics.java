/*
 * Base for Graphics implementations that keeps color, stroke and font fields for subclasses, makes
 * closePath a no-op, and builds a placeholder cross purely from interface calls.
 */
package app.drawing;

public abstract class AbstractGraphics implements Graphics {

    protected Color2 color;
    protected Stroke stroke;
    protected Font font;

    @Override
    public void closePath() {
    }

    /**
     * Draws a silver rectangle outline, then both gray diagonals and the inscribed oval; the color
     * is left set to GRAY afterwards.
     */
    public void drawCross(double x, double y, double width, double height) {
        setColor(Color2.SILVER);
        drawRect(x, y, width, height);
        setColor(Color2.GRAY);
        final double right = x + width;
        final double bottom = y + height;
        drawLine(x, y, right, bottom);
        drawLine(right, y, x, bottom);
        drawOval(x, y, width, height);
    }

    /**
     * Only nulls the cached fields and calls no setters.
     */
    protected final void clearState() {
        color = null;
        stroke = null;
        font = null;
    }
}
