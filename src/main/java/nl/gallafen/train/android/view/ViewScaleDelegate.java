/*
 * Adapts a ScalableView to ScrollModel: scale reads and changes go to the view, view changes
 * invalidate it, and content size comes from the view.
 */
package nl.gallafen.train.android.view;

import app.drawing.Dimension;
import app.map.layer.ScrollModel;

class ViewScaleDelegate extends ScrollModel {
    final ScalableView view;
    private Dimension size = Dimension.ZERO;

    ViewScaleDelegate(ScalableView view, double viewWidth, double viewHeight) {
        super(viewWidth, viewHeight);
        this.view = view;
    }

    @Override
    protected final void onScaleChanged(double scale) {
        view.setScale(scale);
    }

    @Override
    protected Dimension getContentSize() {
        // Rebuilt from the view's current pixel size on each call, so it is zero until the view
        // has been laid out.
        size = size.withSize(view.getWidth(), view.getHeight());
        return size;
    }

    @Override
    protected final double getScale() {
        return view.getScale();
    }

    @Override
    protected final void onViewChanged() {
        view.invalidate();
    }
}
