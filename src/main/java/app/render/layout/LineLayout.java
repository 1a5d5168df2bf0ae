/*
 * Gives the German screen-signal painters shared geometry and drawing helpers. Every aspect goes
 * through drawAspect to the subclass's drawKind, and non-German aspects become GermanAspect.ALL.
 * The helpers draw the frame, the mast spans, the two digit displays, bars and lamps on a 2.1 grid
 * around the origin. They set no colour, so callers set it on the Graphics first. Width is fixed
 * here, and height is left to subclasses.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.drawing.Point;
import app.railway.control.Aspect2;
import app.railway.control.ContentState;
import app.railway.control.GermanAspect;

/**
 * Lamp positions of the German screen signals (Ks, Hp/Vr light signals): a frame 8.4 wide and
 * 24.045 tall centred on the origin (y up), the lamps inside it, a digit display above the lamps
 * (Zs 3, the left digit) and one below them (Zs 3v), and the mast spans at the frame's ends.
 */
public abstract class LineLayout extends SignalPalette
{
    /**
     * The frame measures 2 * 4.2 = 8.4 by 2 * 12.0225 = 24.045. LAMP, the lamp radius, is half the
     * 2.1 lamp spacing, so neighbouring lamps touch, and SPAN is the length of a mast span.
     */
    private static final double HALF_WIDTH = 4.2, HALF_HEIGHT = 12.0225, LAMP = 1.05, SPAN = 4.0425;

    /** Ends of the frame, where the spans are drawn. */
    public static final Point TOP_POINT = new Point(0.0, HALF_HEIGHT), BOTTOM_POINT = new Point(0.0, -HALF_HEIGHT);

    /**
     * Built once and shared by all painters: the upper display serves drawLeftDigit, the lower
     * drawDigit.
     */
    private static final ScaledLayout UPPER_DIGIT = new DigitGlyphs(0.0, 8.085, 0.63);
    private static final ScaledLayout LOWER_DIGIT = new DigitGlyphs(0.0, -8.085, 0.63);

    /** Draws the lamps of a German aspect. */
    public abstract void drawKind(Graphics g, GermanAspect kind);

    /** Any aspect that is not a GermanAspect is drawn as ALL. */
    @Override
    public final void drawAspect(Graphics g, Aspect2 aspect)
    {
        // Final, so no subclass can bypass the mapping; a HeadAspect, for example, is drawn as
        // ALL.
        drawKind(g, aspect instanceof GermanAspect kind ? kind : GermanAspect.ALL);
    }

    @Override
    public double getWidth()
    {
        return 2 * HALF_WIDTH;
    }

    protected static void drawFrame(Graphics g)
    {
        // Built from the same half sizes as getWidth and TOP_POINT/BOTTOM_POINT, so changing them
        // moves all three together.
        g.drawRoundRect(-HALF_WIDTH, -HALF_HEIGHT, 2 * HALF_WIDTH, 2 * HALF_HEIGHT, 2.1);
    }

    /** A span from the frame's end at (x, y) outwards. */
    protected static void drawSpan(Graphics g, double x, double y)
    {
        // Math.signum(y) points the span away from the origin: upward by SPAN at TOP_POINT and
        // downward at BOTTOM_POINT. At y = 0 the line has zero length.
        g.drawLine(x, y, x, y + Math.signum(y) * SPAN);
    }

    protected static void drawLeftDigit(Graphics g, ContentState state)
    {
        UPPER_DIGIT.drawDigit(g, state);
    }

    protected static void drawDigit(Graphics g, ContentState state)
    {
        LOWER_DIGIT.drawDigit(g, state);
    }

    protected static void drawTopBar(Graphics g)
    {
        // Sits at y 4.2, one grid step above the upper lamps at 2.1.
        g.drawLine(-2.1, 4.2, 2.1, 4.2);
    }

    protected static void drawUpperLeft(Graphics g)
    {
        // The lamp centres lie on a grid of x in {-2.1, 0, 2.1} and y in {2.1, 0, -2.1, -4.2}.
        g.drawCircle(-2.1, 2.1, LAMP);
    }

    protected static void drawUpperRight(Graphics g)
    {
        g.drawCircle(2.1, 2.1, LAMP);
    }

    protected static void drawCenter(Graphics g)
    {
        g.drawCircle(0.0, 0.0, LAMP);
    }

    protected static void drawLeftSide(Graphics g)
    {
        g.drawCircle(-2.1, 0.0, LAMP);
    }

    protected static void drawLowerLeft(Graphics g)
    {
        g.drawCircle(-2.1, -2.1, LAMP);
    }

    protected static void drawLowerRight(Graphics g)
    {
        g.drawCircle(2.1, -2.1, LAMP);
    }

    protected static void drawLowerCenter(Graphics g)
    {
        g.drawCircle(0.0, -4.2, LAMP);
    }

    protected static void drawBottomBar(Graphics g)
    {
        // Sits at -5.25, exactly where the lower-centre lamp (centre -4.2, radius 1.05) ends.
        g.drawLine(-2.1, -5.25, 2.1, -5.25);
    }
}
