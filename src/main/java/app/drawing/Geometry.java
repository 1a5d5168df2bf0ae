/*
 * Holds the zoom scale bounds as constants: maxValue returns 0.25, the smallest scale, and
 * minValue returns 8.0, the largest.
 */
package app.drawing;

/**
 * Limits of the view zoom (ScrollModel.zoomAt clamps the scale between them).
 */
public final class Geometry {

    private Geometry() {
    }

    /** The smallest scale a view zooms out to. */
    public static double maxValue() {
        return 0.25;
    }

    /** The largest scale a view zooms in to. */
    public static double minValue() {
        return 8.0;
    }
}
