/*
 * Paints a signal whose lamps sit in a triangle: a left and a right lamp at y 1.68, 3.36 off the
 * axis, and a lower centre lamp at y -1.68, all of radius 1.89. paintVariant picks a colour for
 * each group of SignAspect values and draws the lit lamp before the UNLIT ones, relying on the
 * colour set last. drawBody traces the housing outline from the derived constants, then fills and
 * strokes it.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.SignAspect;

public final class DiagonalSignal extends ColoredPainter
{
    /**
     * Worked values: diagonal = 1.41421 × 2.73 × 0.5 ≈ 1.9304, halfDiagonal ≈ 0.9652, farX ≈
     * 5.2904, lowY ≈ -3.6104, midY ≈ -0.2504 and neckY ≈ 0.7148. Only drawBody uses them.
     */
    private static final double diagonal = Math.sqrt(2.0) * 2.73 * 0.5,
            halfDiagonal = 0.5 * diagonal,
            farX = 3.36 + diagonal,
            lowY = -1.68 - diagonal,
            midY = 1.68 - diagonal,
            neckY = 1.68 - halfDiagonal;

    private static final void drawLowerCenter(Graphics graphics)
    {
        graphics.drawCircle(0.0, -1.68, 1.89);
    }

    private static final void drawUpperCenter(Graphics graphics)
    {
        graphics.drawCircle(0.0, 1.68, 1.89);
    }

    private static final void drawRightLamp(Graphics graphics)
    {
        graphics.drawCircle(3.36, 1.68, 1.89);
    }

    private static final void drawLeftLamp(Graphics graphics)
    {
        graphics.drawCircle(-3.36, 1.68, 1.89);
    }

    @Override
    public void paintVariant(Graphics graphics, SignAspect variant)
    {
        switch (variant) {
        case S215:
        case S725B:
            graphics.setColor(RED);
            drawLeftLamp(graphics);
            graphics.setColor(UNLIT);
            drawLowerCenter(graphics);
            drawRightLamp(graphics);
            break;
        case S201:
        case S206:
        case S206B:
            graphics.setColor(GREEN);
            drawLowerCenter(graphics);
            graphics.setColor(UNLIT);
            drawRightLamp(graphics);
            drawLeftLamp(graphics);
            break;
        case S212:
        case S214:
            graphics.setColor(YELLOW);
            drawRightLamp(graphics);
            graphics.setColor(UNLIT);
            drawLowerCenter(graphics);
            drawLeftLamp(graphics);
            break;
        case S216:
            // S216 returns after drawing just the upper centre lamp, which no other case uses. The
            // left, right and lower centre lamps are not drawn for it at all.
            graphics.setColor(FALLBACK_COLOR);
            drawUpperCenter(graphics);
            return;
        case ALL:
            graphics.setColor(RED);
            drawLeftLamp(graphics);
            graphics.setColor(YELLOW);
            drawRightLamp(graphics);
            graphics.setColor(GREEN);
            drawLowerCenter(graphics);
            break;
        // Unlisted variants leave all three regular lamps dark.
        default:
            graphics.setColor(UNLIT);
            drawLeftLamp(graphics);
            drawRightLamp(graphics);
            drawLowerCenter(graphics);
            break;
        }
    }

    @Override
    public final void drawBody(Graphics graphics, boolean up)
    {
        graphics.setColor(BODY);
        graphics.beginPath();
        graphics.translate(-3.36, 4.515);
        graphics.clipRect(-6.09, 4.515, -6.09, 1.68);
        graphics.clipRect(-6.09, neckY, -farX, midY);
        graphics.lineTo(-diagonal, lowY);
        graphics.clipRect(-halfDiagonal, -4.515, 0.0, -4.515);
        graphics.clipRect(halfDiagonal, -4.515, diagonal, lowY);
        graphics.lineTo(farX, midY);
        graphics.clipRect(6.09, neckY, 6.09, 1.68);
        graphics.clipRect(6.09, 4.515, 3.36, 4.515);
        graphics.closePath();
        // Filling before stroking keeps the outline visible on top of the body colour.
        graphics.fill();
        graphics.stroke();
        if(up)
            graphics.drawRect(-1.4700000000000002, 4.515, 2.9400000000000004, 1.4700000000000002);
    }

    @Override
    public final double getHeight()
    {
        // This is twice the 4.515 half-height used in drawBody.
        return 9.03;
    }

    @Override
    public final double getWidth()
    {
        // This is twice 6.09, the outline's widest x.
        return 12.18;
    }
}
