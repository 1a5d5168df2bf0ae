/*
 * Paints a compact three-lamp signal with lamps at y -5.25, 0 and 5.25, each of radius 1.89. Most
 * cases set a colour, draw the lower and centre lamps, and then reach the trailing drawUpperLamp,
 * which uses the colour the case left set. S215 and S725B instead draw the upper lamp red and
 * return.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.SignAspect;

public final class ShortSignal extends ColoredPainter
{
    private static final void drawLowerLamp(Graphics graphics)
    {
        graphics.drawCircle(0.0, -5.25, 1.89);
    }

    private static final void drawCenterLamp(Graphics graphics)
    {
        graphics.drawCircle(0.0, 0.0, 1.89);
    }

    private static final void drawUpperLamp(Graphics graphics)
        {    graphics.drawCircle(0.0, 5.25, 1.89);    }

    @Override
    public void paintVariant(Graphics graphics, SignAspect variant)
    {
        switch (variant) {
        case S215:
        case S725B:
            graphics.setColor(RED);
            drawUpperLamp(graphics);
            graphics.setColor(UNLIT);
            drawLowerLamp(graphics);
            drawCenterLamp(graphics);
            // Returning here keeps the trailing call from repainting the upper lamp.
            return;
        case S201:
        case S206:
            graphics.setColor(GREEN);
            drawLowerLamp(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            break;
        case S212:
        case S214:
            graphics.setColor(YELLOW);
            drawCenterLamp(graphics);
            graphics.setColor(UNLIT);
            drawLowerLamp(graphics);
            break;
        case S216:
            graphics.setColor(FALLBACK_COLOR);
            // S216 puts FALLBACK_COLOR on the lower lamp, the one lit green for S201.
            drawLowerLamp(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            break;
        case ALL:
            graphics.setColor(GREEN);
            drawLowerLamp(graphics);
            graphics.setColor(YELLOW);
            drawCenterLamp(graphics);
            graphics.setColor(RED);
            // Red is left set so that the trailing call lights the upper lamp red.
            break;
        default:
            graphics.setColor(UNLIT);
            drawLowerLamp(graphics);
            drawCenterLamp(graphics);
            break;
        }
        drawUpperLamp(graphics);
    }

    @Override
    public final void drawBody(Graphics graphics, boolean up)
    {
        graphics.setColor(BODY);
        graphics.drawArc(-4.2, -9.450000000000001, 8.4, 18.900000000000002, 8.4);
        if(up)
            graphics.drawLine(-4.2, 9.450000000000001, 4.2, 9.450000000000001);
    }

    @Override
    public final double getHeight()
    {
        // The half-height of 9.45 clears the upper lamp's top edge at 5.25 + 1.89 = 7.14.
        return 18.900000000000002;
    }

    @Override
    public final double getWidth()
    {
        return 8.4;
    }

}
