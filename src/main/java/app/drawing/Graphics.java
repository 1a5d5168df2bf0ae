/*
 * Declares the drawing surface. It adds color, font, stroke and line-width setters, line, curve,
 * shape, image and text drawing, font metrics, and save/restore. The path, transform, clip and
 * lifecycle calls come from PathPainter.
 */
package app.drawing;

public interface Graphics extends PathPainter {

    void setLineWidth(double width);

    void moveTo(double x, double y);

    void rotate(double angle, double x, double y);

    void drawLine(double x1, double y1, double x2, double y2);

    void drawArc(double x, double y, double r, double lineTo, double moveTo);

    void drawCubicTo(double cp1x, double cp1y, double cp2x,
                     double cp2y, double x, double y);

    void drawBezier(double cp1x, double cp1y,
                    double cp2x, double cp2y,
                    double cp3x, double cp3y,
                    double cp4x, double cp4y);

    void drawImage(double left, double top, double width,
                   double height, Object image, boolean interpolate);

    /**
     * AbstractGraphics.drawCross calls this before each group of outline calls it makes.
     */
    void setColor(Color2 color);

    void setFont(Font font);

    void setStroke(Stroke stroke);

    void drawString(String text, double x, double y);

    void drawCircle(double centerX, double centerY, double radius);

    void drawRect(double left, double top, double width, double height);

    void drawRoundRect(double left, double top, double width,
                       double height, double arcSize);

    void fillRect(double left, double top, double width, double height);

    void fillRoundRect(double left, double top, double width,
                       double height, double arcSize);

    void drawOval(double left, double top, double width, double height);

    void fillArc(double left, double top, double width, double height, double startAngle);

    void fillOval(double left, double top, double width, double height);

    void stroke();

    void fill();

    /**
     * The returned metrics report ascent and string width.
     */
    FontMetrics getMetrics();

    void save();

    void restore();

}
