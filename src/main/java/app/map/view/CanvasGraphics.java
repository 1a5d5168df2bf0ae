/*
 * Adapts the AbstractGraphics drawing calls to an Android Canvas. Two anti-aliased paints hold the
 * drawing state: strokePaint for lines, outlines and paths, and fillPaint for fills, text, bitmaps
 * and font metrics; setColor sets both. Path calls build one shared Path that stroke and fill
 * draw, while transforms and clips go straight to the canvas. setCanvas must come first, because
 * every drawing call uses canvas; dispose returns the canvas to its state at setCanvas and drops
 * it.
 */
package app.map.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.drawing.AbstractGraphics;
import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.FontMetrics;
import app.drawing.Stroke;

/**
 * Graphics on an Android canvas. setCanvas directs the following drawing to a canvas; lines and
 * outlines use the stroke paint, fills and text the fill paint, both in the current color.
 */
public final class CanvasGraphics extends AbstractGraphics {

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Only fillPaint gets the typeface, text size and bitmap filtering, so text and metrics follow
	 * the last setFont.
	 */
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * stroke and fill draw this path without clearing it, so it stays until beginPath or setCanvas
	 * resets it.
	 */
	private final Path path = new Path();
	/**
	 * Scratch rectangle reused by every rect call: each call overwrites the object the previous
	 * call returned.
	 */
	private final RectF rect = new RectF();
	private final FontMetrics metrics = new FontMetrics() {
		@Override
		public double getAscent() {
			// Paint.ascent is negative, measured upward from the baseline, so it is negated to
			// give a positive height.
			return -fillPaint.ascent();
		}

		@Override
		public double getStringWidth(String text) {
			return fillPaint.measureText(text);
		}
	};
	/**
	 * Null before setCanvas and after dispose; any drawing call then throws NullPointerException.
	 */
	private Canvas canvas;
	/**
	 * Restoring to this save count undoes every transform, clip and unmatched save made since
	 * setCanvas.
	 */
	private int baseCount;

	public CanvasGraphics() {
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
		// Keeps the inherited color and stroke in step with the paints; fillPaint keeps its
		// default typeface until setFont is called.
		setColor(Color2.BLACK);
		setStroke(Stroke.DEFAULT);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		baseCount = canvas.save();
		path.reset();
	}

	private RectF rect(double left, double top, double width, double height) {
		// Turns width and height into right and bottom edges: left 10, top 20, width 30, height 40
		// give 10, 20, 40, 60.
		rect.set((float) left, (float) top, (float) (left + width), (float) (top + height));
		return rect;
	}

	// PathPainter

	@Override
	public void beginPath() {
		path.reset();
	}

	@Override
	public void closePath() {
		path.close();
	}

	@Override
	public void lineTo(double x, double y) {
		path.lineTo((float) x, (float) y);
	}

	@Override
	public void resetTransform() {
		// Back to the canvas state of setCanvas.
		canvas.restoreToCount(baseCount);
		// Saves again, so a later resetTransform or dispose still has a level at baseCount to
		// return to.
		baseCount = canvas.save();
	}

	@Override
	public void translate(double x, double y) {
		canvas.translate((float) x, (float) y);
	}

	@Override
	public void flush() {
	}

	@Override
	public void dispose() {
		if (canvas != null)
			canvas.restoreToCount(baseCount);
		canvas = null;
		clearState();
	}

	@Override
	public void clipRect(double x, double y, double width, double height) {
		// Intersects with the current clip; only restore, resetTransform or dispose widen it
		// again.
		canvas.clipRect(rect(x, y, width, height));
	}

	// Graphics

	@Override
	public void setLineWidth(double width) {
		// Changes only the paint; the stroke field and the dash lengths from setStroke stay as
		// they were.
		strokePaint.setStrokeWidth((float) width);
	}

	@Override
	public void moveTo(double x, double y) {
		path.moveTo((float) x, (float) y);
	}

	@Override
	public void rotate(double angle, double x, double y) {
		// The angle comes in radians and Canvas takes degrees: Math.PI / 2 becomes a 90-degree
		// turn about x, y.
		canvas.rotate((float) Math.toDegrees(angle), (float) x, (float) y);
	}

	@Override
	public void drawLine(double x1, double y1, double x2, double y2) {
		canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, strokePaint);
	}

	/**
	 * The signal painters call this with left, top, width, height and the corner radius: an
	 * outline with rounded corners.
	 */
	@Override
	public void drawArc(double x, double y, double width, double height, double radius) {
		// The radius is used as given, unlike drawRoundRect, which halves its arc size.
		canvas.drawRoundRect(rect(x, y, width, height), (float) radius, (float) radius, strokePaint);
	}

	@Override
	public void drawCubicTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
		path.cubicTo((float) cp1x, (float) cp1y, (float) cp2x, (float) cp2y, (float) x, (float) y);
	}

	@Override
	public void drawBezier(double cp1x, double cp1y, double cp2x, double cp2y, double cp3x, double cp3y,
			double cp4x, double cp4y) {
		// Uses its own Path, so the shared path is left untouched; the first point starts the
		// curve and the last ends it.
		Path curve = new Path();
		curve.moveTo((float) cp1x, (float) cp1y);
		curve.cubicTo((float) cp2x, (float) cp2y, (float) cp3x, (float) cp3y, (float) cp4x, (float) cp4y);
		canvas.drawPath(curve, strokePaint);
	}

	@Override
	public void drawImage(double left, double top, double width, double height, Object image, boolean interpolate) {
		// Images that are not a Bitmap are skipped without drawing.
		if (image instanceof Bitmap) {
			// The filter flag stays on fillPaint and affects later bitmaps drawn with it.
			fillPaint.setFilterBitmap(interpolate);
			canvas.drawBitmap((Bitmap) image, null, rect(left, top, width, height), fillPaint);
		}
	}

	@Override
	public void setColor(Color2 color) {
		this.color = color;
		// Puts alpha in the top byte of Android's ARGB int: alpha 128 with rgb 0xFF0000 gives
		// 0x80FF0000.
		int argb = color.getAlpha() << 24 | color.getRgb();
		strokePaint.setColor(argb);
		fillPaint.setColor(argb);
	}

	@Override
	public void setFont(Font font) {
		this.font = font;
		int style = (font.isBold() ? Typeface.BOLD : 0) | (font.isItalic() ? Typeface.ITALIC : 0);
		fillPaint.setTypeface(Typeface.create(font.getName(), style));
		fillPaint.setTextSize(font.getSize());
	}

	@Override
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
		float width = (float) stroke.getWidth();
		strokePaint.setStrokeWidth(width);
		strokePaint.setStrokeMiter((float) stroke.getMiterLimit());
		// Caps and joins other than the named ones fall back to BUTT and MITER.
		switch (stroke.getCap()) {
		case ROUND:
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			break;
		case SQUARE:
			strokePaint.setStrokeCap(Paint.Cap.SQUARE);
			break;
		default:
			strokePaint.setStrokeCap(Paint.Cap.BUTT);
		}
		switch (stroke.getJoin()) {
		case ROUND:
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			break;
		case BEVEL:
			strokePaint.setStrokeJoin(Paint.Join.BEVEL);
			break;
		default:
			strokePaint.setStrokeJoin(Paint.Join.MITER);
		}
		// Dash lengths scale with the width but never go below 1, so a width-0 hairline still
		// shows a pattern. Width 3 gives dotted 3 on, 6 off, and dashed 12 on, 6 off.
		float unit = Math.max(width, 1f);
		switch (stroke.getDashStyle()) {
		case DOTTED:
			strokePaint.setPathEffect(new DashPathEffect(new float[] { unit, 2 * unit }, 0));
			break;
		case DASHED:
			strokePaint.setPathEffect(new DashPathEffect(new float[] { 4 * unit, 2 * unit }, 0));
			break;
		default:
			strokePaint.setPathEffect(null);
		}
	}

	@Override
	public void drawString(String text, double x, double y) {
		// y is the text baseline, as in Canvas.drawText.
		canvas.drawText(text, (float) x, (float) y, fillPaint);
	}

	@Override
	public void drawCircle(double centerX, double centerY, double radius) {
		canvas.drawCircle((float) centerX, (float) centerY, (float) radius, strokePaint);
	}

	@Override
	public void drawRect(double left, double top, double width, double height) {
		canvas.drawRect(rect(left, top, width, height), strokePaint);
	}

	@Override
	public void drawRoundRect(double left, double top, double width, double height, double arcSize) {
		// arcSize is halved to get the corner radius: an arcSize of 10 gives corners of radius 5.
		canvas.drawRoundRect(rect(left, top, width, height), (float) arcSize / 2, (float) arcSize / 2, strokePaint);
	}

	@Override
	public void fillRect(double left, double top, double width, double height) {
		canvas.drawRect(rect(left, top, width, height), fillPaint);
	}

	@Override
	public void fillRoundRect(double left, double top, double width, double height, double arcSize) {
		canvas.drawRoundRect(rect(left, top, width, height), (float) arcSize / 2, (float) arcSize / 2, fillPaint);
	}

	@Override
	public void drawOval(double left, double top, double width, double height) {
		canvas.drawOval(rect(left, top, width, height), strokePaint);
	}

	/**
	 * A pie from startAngle (degrees) to the end of the circle.
	 */
	@Override
	public void fillArc(double left, double top, double width, double height, double startAngle) {
		// Sweeps from startAngle up to 360 and includes the center. For example, startAngle 90
		// sweeps 270 degrees, clockwise on screen.
		canvas.drawArc(rect(left, top, width, height), (float) startAngle, (float) (360.0 - startAngle), true, fillPaint);
	}

	@Override
	public void fillOval(double left, double top, double width, double height) {
		canvas.drawOval(rect(left, top, width, height), fillPaint);
	}

	@Override
	public void stroke() {
		canvas.drawPath(path, strokePaint);
	}

	@Override
	public void fill() {
		canvas.drawPath(path, fillPaint);
	}

	@Override
	public FontMetrics getMetrics() {
		return metrics;
	}

	@Override
	public void save() {
		canvas.save();
	}

	@Override
	public void restore() {
		canvas.restore();
	}
}
