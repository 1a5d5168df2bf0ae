/*
 * Records as strings the graphics calls that the map layer tests check. Each line, text, circle
 * and rounded rectangle becomes one entry carrying its coordinates or text and the colour last
 * set; every path, fill, transform and image call is accepted and dropped. Because setColor stores
 * the colour and record reads it at call time, a test can tell from the entry alone which colour a
 * shape was drawn in. The fixed font metrics make text layout the same on every machine.
 */
package app.map.layer;

import app.drawing.AbstractGraphics;
import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.FontMetrics;
import app.drawing.Stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for a screen: a Graphics that draws nothing and records the lines, circles, rounded
 * rectangles and strings it is asked for, each with the colour set at that time.
 */
final class RecordingGraphics extends AbstractGraphics {

	/**
	 * Filled in call order and read directly by the tests in the same package; nothing clears it,
	 * so each drawing needs a new instance.
	 */
	final List<String> calls = new ArrayList<>();

	private void record(String call) {
		// Appends the colour's string form after a space, which is why tests match entries with
		// startsWith, endsWith, or the full text including the colour.
		calls.add(call + " " + color);
	}

	@Override public void beginPath() { }
	@Override public void lineTo(double x, double y) { }
	@Override public void resetTransform() { }
	@Override public void translate(double x, double y) { }
	@Override public void flush() { }
	@Override public void dispose() { }
	@Override public void clipRect(double x, double y, double width, double height) { }
	@Override public void setLineWidth(double width) { }
	@Override public void moveTo(double x, double y) { }
	@Override public void rotate(double angle, double x, double y) { }
	@Override public void drawLine(double x1, double y1, double x2, double y2) { record("line " + x1 + "," + y1 + "-" + x2 + "," + y2); }
	@Override public void drawArc(double x, double y, double w, double h, double r) { }
	@Override public void drawCubicTo(double a, double b, double c, double d, double x, double y) { }
	@Override public void drawBezier(double a, double b, double c, double d, double e, double f, double g, double h) { }
	@Override public void drawImage(double l, double t, double w, double h, Object image, boolean interpolate) { }
	@Override public void setColor(Color2 color) { this.color = color; }
	@Override public void setFont(Font font) { this.font = font; }
	@Override public void setStroke(Stroke stroke) { this.stroke = stroke; }
	/**
	 * The position is left out, so texts are matched by content and colour only.
	 */
	@Override public void drawString(String text, double x, double y) { record("text " + text); }
	@Override public void drawCircle(double x, double y, double r) { record("circle " + x + "," + y); }
	@Override public void drawRect(double l, double t, double w, double h) { }
	/**
	 * Only the top-left corner is kept; width, height and arc are ignored.
	 */
	@Override public void drawRoundRect(double l, double t, double w, double h, double a) { record("roundRect " + l + "," + t); }
	@Override public void fillRect(double l, double t, double w, double h) { }
	@Override public void fillRoundRect(double l, double t, double w, double h, double a) { }
	@Override public void drawOval(double l, double t, double w, double h) { }
	@Override public void fillArc(double l, double t, double w, double h, double a) { }
	@Override public void fillOval(double l, double t, double w, double h) { }
	@Override public void stroke() { }
	@Override public void fill() { }
	/**
	 * A constant ascent of 7 and 5 units per character, so "RE 1" measures 20 wide whatever font
	 * is set.
	 */
	@Override public FontMetrics getMetrics() {
		return new FontMetrics() {
			@Override public double getAscent() { return 7; }
			@Override public double getStringWidth(String text) { return 5 * text.length(); }
		};
	}
	@Override public void save() { }
	@Override public void restore() { }
}
