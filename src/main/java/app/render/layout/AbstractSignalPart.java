/*
 * Base for Hl head signal painters. It keeps the frame shapes and lamp positions as static
 * helpers, which subclasses call inside their aspect switches after choosing a colour with
 * setColor. The final drawAspect(Graphics, Aspect2) narrows a general aspect to a HeadAspect and
 * passes it to the abstract overload, so subclasses handle only HeadAspect values. The lamp
 * helpers draw at fixed coordinates around the origin and set no colour themselves, so whatever
 * colour was set last applies.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.Aspect2;
import app.railway.control.HeadAspect;

public abstract class AbstractSignalPart extends SignalPalette
{
    /** Draws the lamps of an Hl aspect. */
    public abstract void drawAspect(Graphics graphics, HeadAspect aspect);

    /** Any aspect that is not a HeadAspect is drawn as ALL. */
    @Override
    public final void drawAspect(Graphics graphics, Aspect2 aspect)
    {
        // A null aspect also fails the pattern test, so it is drawn as ALL and never reaches a
        // subclass switch.
        drawAspect(graphics, aspect instanceof HeadAspect head ? head : HeadAspect.ALL);
    }

    protected static final void drawCapBand(Graphics graphics)
    {
        graphics.drawArc(-4.62, 8.4, 9.24, 4.2, 2.1);
    }

    protected static final void drawCenterLamp(Graphics graphics)
    {
        graphics.drawCircle(0.0, 0.0, 1.68);
    }

    protected static final void drawFrame(Graphics graphics)
    {
        graphics.drawArc(-4.62, -8.4, 9.24, 16.8, 2.1);
    }

    protected static final void drawLampLowerLeft(Graphics graphics)
    {
        graphics.drawCircle(-2.1000000312924385, -5.880000025033951, 1.68);
    }

    protected static final void drawLampLowerRight(Graphics graphics)
    {
        graphics.drawCircle(2.1000000312924385, -5.880000025033951, 1.68);
    }

    // Four small lamps side by side at height y
    protected static final void drawLampRow(Graphics graphics, double y)
    {
        // The centres sit 2.1252 apart and are symmetric about x = 0. With radius 0.84,
        // neighbouring lamps leave a gap of 2.1252 - 1.68 = 0.4452.
        graphics.drawCircle(-3.1878, y, 0.84);
        graphics.drawCircle(-1.0626, y, 0.84);
        graphics.drawCircle(1.0626, y, 0.84);
        graphics.drawCircle(3.1878, y, 0.84);
    }

    protected static final void drawLampUpperLeft(Graphics graphics)
    {
        graphics.drawCircle(-2.1000000312924385, 5.880000025033951, 1.68);
    }

    protected static final void drawLampUpperRight(Graphics graphics)
    {
        graphics.drawCircle(2.1000000312924385, 5.880000025033951, 1.68);
    }

    protected static final void drawLampMidLeft(Graphics graphics)
    {
        graphics.drawCircle(-2.1000000312924385, 2.5199999436736107, 1.05);
    }

    protected static final void drawLampMidRight(Graphics graphics)
    {
        graphics.drawCircle(2.1000000312924385, -2.5199999436736107, 1.05);
    }

    protected static final void drawLowerLamps(Graphics graphics)
    {
        drawLampMidLeft(graphics);
        drawLampMidRight(graphics);
    }

    protected static final void drawRowNearTop(Graphics graphics)
    {
        drawLampRow(graphics, 9.450000000000001);
    }

    protected static final void drawRowTop(Graphics graphics)
    {
        drawLampRow(graphics, 11.55);
    }

    @Override
    public final double getWidth()
    {
        // This matches the frame's 9.24 span, which starts at x -4.62.
        return 9.24;
    }

}
