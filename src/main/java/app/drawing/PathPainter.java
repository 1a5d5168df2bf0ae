/*
 * Declares path building, transform reset and translation, clipping, and flush/dispose calls that
 * Graphics extends.
 */
package app.drawing;

public interface PathPainter {

    void beginPath();

    void closePath();

    void lineTo(double x, double y);

    void resetTransform();

    void translate(double x, double y);

    void flush();

    void dispose();

    void clipRect(double x, double y, double width, double height);

}
