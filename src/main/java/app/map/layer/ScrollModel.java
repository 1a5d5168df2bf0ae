package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Dimension;
import app.drawing.Geometry;
import app.drawing.Point;
import app.util.Comparisons;

/**
 * Model for a scrollable view.
 */
public abstract class ScrollModel {
	/**
	 * Despite its name, this is the lower zoom limit in zoomAt.
	 */
	private static final double MAX_SPEED = Geometry.maxValue();

	/**
	 * Despite its name, this is the upper zoom limit in zoomAt.
	 */
	private static final double MIN_SPEED = Geometry.minValue();

	private double viewWidth;

	private double viewHeight;

	private double offsetX;

	private double offsetY;

	private Bounds cachedBounds;

	public ScrollModel(final double viewWidth, final double viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		offsetX = 0.0;
		offsetY = 0.0;
		cachedBounds = null;
	}

	/**
	 * Pulls the offset back so the view does not run past the content, never across zero. E.g.
	 * content 1000, view 400, x 700 gives 600; content 300, view 400, x 50 gives 0.
	 */
	private boolean clampOffset() {
		final Dimension sketchSize = getContentSize();
		final double zoom = getScale();
		final double sw = sketchSize.getWidth();
		final double sh = sketchSize.getHeight();
		final double vw = viewWidth * zoom;
		final double vh = viewHeight * zoom;
		double x = offsetX;
		double y = offsetY;

		if (x > 0.0) {
			if (x + vw > sw) {
				x = Math.max(sw - vw, 0.0);
			}
		}
		else if (x < 0.0) {
			if (x + vw < sw) {
				x = Math.min(sw - vw, 0.0);
			}
		}
		if (y > 0.0) {
			if (y + vh > sh) {
				y = Math.max(sh - vh, 0.0);
			}
		}
		else if (y < 0.0) {
			if (y + vh < sh) {
				y = Math.min(sh - vh, 0.0);
			}
		}
		// A tolerant comparison, so rounding noise neither drops the cache nor reports a change.
		if (!Comparisons.equalsDouble(offsetX, x) || !Comparisons.equalsDouble(offsetY, y)) {
			offsetX = x;
			offsetY = y;
			cachedBounds = null;
			
			return true;
		}
		return false;
	}

	/**
	 * Converts the given screen coordinate into model coordinates.
	 * 
	 * @param point
	 *            screen coordinate to convert
	 * @return converted coordinate
	 */
	public final Point toWorld(final Point point) {
		final double zoom = getScale();
		return new Point((point.x - offsetX) / zoom,
				(point.y - offsetY) / zoom);
	}

	/**
	 * Clamps the offset to the content size and notifies if it changed.
	 */
	public final void updateOffset() {
		if (clampOffset()) {
			onViewChanged();
		}
	}

	protected abstract void onScaleChanged(double scale);

	/**
	 * Moves the offset by the given deltas.
	 * 
	 * @param de
	 *            x offset delta
	 * @param dn
	 *            y offset delta
	 */
	public final void moveBy(final double de, final double dn) {
		// Not clamped; callers call updateOffset to pull the offset back into the content.
		offsetX += de;
		offsetY += dn;
		cachedBounds = null;
		onViewChanged();
	}

	/**
	 * Adjusts the zoom factor around the given point, keeping the zoom within
	 * its bounds.
	 * 
	 * @param ve
	 *            x ordinate of the zoom center
	 * @param vn
	 *            y ordinate of the zoom center
	 * @param factor
	 *            zoom delta factor
	 */
	public final void zoomAt( final double ve, final double vn, double factor) {
		final double oldZoom = getScale();
		double newZoom = oldZoom * factor;

		if (newZoom < MAX_SPEED) {
			newZoom = MAX_SPEED;
			// The factor is recomputed so the offset shift matches the clamped zoom.
			factor = newZoom / oldZoom;
		} else if (newZoom > MIN_SPEED) {
			newZoom = MIN_SPEED;
			factor = newZoom / oldZoom;
		}
		// At a limit, nothing changes and no callback fires.
		if (Comparisons.equalsDouble(newZoom, oldZoom)) {
			return;
		}
		final double xx = 1.0 - factor;
		
		// This keeps the point (ve, vn) fixed on screen: v - offset scales by factor. E.g. offset
		// 0, ve 100, factor 2 gives offset -100.
		offsetX += xx * (ve - offsetX);
		offsetY += xx * (vn - offsetY);
		cachedBounds = null;
		// Only onScaleChanged is called here, not onViewChanged.
		onScaleChanged(newZoom);
	}

	/** The offset as a point (x, y). */
	public final Point getOffset() {
		return new Point(getOffsetX(), getOffsetY());
	}

	public final double getOffsetX() {
		return offsetX;
	}

	public final void setViewSize(final double width, final double height) {
		viewWidth = width;
		viewHeight = height;
		cachedBounds = null;
		onViewChanged();
	}

	public final double getOffsetY() {
		return offsetY;
	}

	public final double getViewHeight() {
		return viewHeight;
	}

	public final double getViewWidth() {
		return viewWidth;
	}

	protected abstract Dimension getContentSize();
	
	protected abstract double getScale();

	public final Bounds getVisibleBounds() {
		if (cachedBounds == null) {
			final Dimension csize = getContentSize();
			final double scale = getScale();
			// The origin is clipped at zero, and each size is the smaller of content/scale and the
			// view size.
			final double x = Math.max(-offsetX / scale, 0.0);
			final double y = Math.max(-offsetY / scale, 0.0);
			final double width = Math.min(csize.getWidth() / scale, viewWidth);
			final double height = Math.min(csize.getHeight()/ scale, viewHeight);

			cachedBounds = new Bounds(x, y, width, height);
		}
		return cachedBounds;
	}
	
	protected abstract void onViewChanged();
	
	/**
	 * The cache does not track content size or scale, so changes to either need this call.
	 */
	public final void invalidate() {
		cachedBounds = null;
		onViewChanged();
	}
	
}
