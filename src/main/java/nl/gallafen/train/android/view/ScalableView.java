/*
 * Abstract view that draws a subclass's content scrolled and zoomed. A ViewScaleDelegate serves as
 * its ScrollModel, holding the offsets and reading the scale from this view, while pinch gestures
 * go to a ScaleGestureDetector with a ScaleListener; scale changes reported by the delegate come
 * back through setScale. Subclasses paint through the two draw hooks.
 */
package nl.gallafen.train.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.map.layer.ScrollModel;

public abstract class ScalableView extends View {
    private final ScrollModel delegate;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Starts at 2.0, so before any change content is drawn at twice its size and onMeasure doubles
     * the delegate's view size.
     */
    private double scale = 2.0;

    protected ScalableView(Context context, float inflateWidth, float inflateHeight) {
        super(context);

        // inflateWidth and inflateHeight are passed to the ScrollModel as its view width and
        // height.
        delegate = new ViewScaleDelegate(this, inflateWidth, inflateHeight);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
    }

    protected abstract void drawBackground(Canvas canvas);

    protected abstract void drawForeground(Canvas canvas);

    public final ScrollModel getDelegate() {
        return delegate;
    }

    public final double getScale() {
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = (float) getScale();

        canvas.save();

        // Drawn before any transform, so the background stays fixed while the foreground scrolls
        // and zooms.
        drawBackground(canvas);

        // Translating before scaling keeps offsets in screen pixels: with offset 10 and scale 2, a
        // foreground point at x 5 lands at 10 + 5 * 2 = 20.
        canvas.translate((float) delegate.getOffsetX(), (float) delegate.getOffsetY());
        canvas.scale(scale, scale);
        drawForeground(canvas);

        // Undoes the translate and scale so drawing after this method is unaffected.
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only an UNSPECIFIED spec uses the view size times scale, truncated to int, for example
        // 300 at scale 2.0 gives 600; other modes take the spec size as given.
        int widthSize = widthMode == MeasureSpec.UNSPECIFIED ? (int) (delegate.getViewWidth() * getScale()) : MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = heightMode == MeasureSpec.UNSPECIFIED ? (int) (delegate.getViewHeight() * getScale()) : MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits: when View's own handling returns true, the scale detector never sees the
        // event.
        return super.onTouchEvent(event) || scaleDetector.onTouchEvent(event);
    }

    public final void setScale(double scale) {
        // An equal value returns early, so the delegate is invalidated only on a real change.
        if (this.scale != scale) {
            this.scale = scale;

            delegate.invalidate();
        }
    }
}
