/*
 * Forwards each pinch step from a ScaleGestureDetector to the view's delegate as zoomAt, with the
 * focus point and that step's scale factor.
 */
package nl.gallafen.train.android.view;

import android.view.ScaleGestureDetector;

/**
 * Turns pinch gestures into zooms of the view around the gesture's focus point; ScrollModel keeps
 * the zoom within its limits.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ScalableView view;

    ScaleListener(ScalableView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.getDelegate().zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        // Returning true marks the event handled, so the detector restarts its factor and the next
        // call carries only the change since this one.
        return true;
    }
}
