/*
 * Paints a signal with three vertical lamps spaced 4.2 apart: green on top at y -9.03, yellow in
 * the middle at -4.83 and red at the bottom at -0.63. A digit display, drawn by a shared
 * DigitGlyphs, sits below them at y 4.515. paintVariant lights lamps by setting a colour and then
 * drawing, and ends most cases by drawing the display with pictogramState. Cases that show a
 * number draw it themselves from getStateValue() and return early, so the display is not drawn
 * twice. drawBody builds two separate filled and stroked housings, one around the lamps and one
 * around the display.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.ContentState;
import app.railway.control.SignAspect;

public final class GantrySignal extends ColoredPainter
{
    /**
     * Because it is static, one instance is shared by every GantrySignal.
     */
    private static final ScaledLayout segment = new DigitGlyphs(
            0.0,
            4.515000000000001,
            0.945);

    private static final void drawSegment(Graphics graphics, ContentState state)
    {
        segment.drawDigit(graphics, state);
    }

    private static final void drawTopLamp(Graphics graphics)
    {
        graphics.drawCircle(0.0, -9.030000000000001, 1.68);
    }

    private static final void drawMidLamp(Graphics graphics)
    {
        graphics.drawCircle(0.0, -4.83, 1.68);
    }

    private static final void drawLowLamp(Graphics graphics)
    {
        graphics.drawCircle(0.0, -0.63, 1.68);
    }

    @Override
    public void paintVariant(Graphics graphics, SignAspect variant)
    {
        // This is the display state used after a break. Only ALL replaces it, so the other
        // breaking cases draw the display OFF in the colour they set last, usually UNLIT.
        ContentState pictogramState = ContentState.OFF;
        switch (variant) {
        case S215:
        case S725B:
            graphics.setColor(RED);
            drawLowLamp(graphics);
            graphics.setColor(UNLIT);
            drawTopLamp(graphics);
            drawMidLamp(graphics);
            break;
        case S201:
        case S206:
            graphics.setColor(GREEN);
            drawTopLamp(graphics);
            graphics.setColor(UNLIT);
            drawMidLamp(graphics);
            drawLowLamp(graphics);
            break;
        case S202:
            graphics.setColor(GREEN);
            drawTopLamp(graphics);
            graphics.setColor(FALLBACK_COLOR);
            // S202 shows the current value next to the green lamp. The return skips the trailing
            // drawSegment.
            drawSegment(graphics, getStateValue().getCurrent());
            graphics.setColor(UNLIT);
            drawMidLamp(graphics);
            drawLowLamp(graphics);
            return;
        case S202C:
            graphics.setColor(FALLBACK_COLOR);
            drawSegment(graphics, getStateValue().getCurrent());
            graphics.setColor(UNLIT);
            drawTopLamp(graphics);
            drawMidLamp(graphics);
            drawLowLamp(graphics);
            return;
        // S216 lights the top lamp in FALLBACK_COLOR instead of green.
        case S216:
            graphics.setColor(FALLBACK_COLOR);
            drawTopLamp(graphics);
            graphics.setColor(UNLIT);
            drawMidLamp(graphics);
            drawLowLamp(graphics);
            break;
        case S212:
        case S214:
            graphics.setColor(YELLOW);
            drawMidLamp(graphics);
            graphics.setColor(UNLIT);
            drawTopLamp(graphics);
            drawLowLamp(graphics);
            break;
        case S210:
        case S209:
            graphics.setColor(YELLOW);
            drawMidLamp(graphics);
            graphics.setColor(FALLBACK_COLOR);
            // S209 and S210 show the expected value, not the current one, next to the yellow lamp.
            drawSegment(graphics, getStateValue().getExpected());
            graphics.setColor(UNLIT);
            drawTopLamp(graphics);
            drawLowLamp(graphics);
            return;
        case ALL:
            graphics.setColor(GREEN);
            drawTopLamp(graphics);
            graphics.setColor(YELLOW);
            drawMidLamp(graphics);
            graphics.setColor(RED);
            drawLowLamp(graphics);
            graphics.setColor(FALLBACK_COLOR);
            // ALL shows the current value in FALLBACK_COLOR, which is still set when drawSegment
            // runs after the switch.
            pictogramState = getStateValue().getCurrent();
            break;
        default:
            graphics.setColor(UNLIT);
            drawTopLamp(graphics);
            drawMidLamp(graphics);
            drawLowLamp(graphics);
            break;
        }
        drawSegment(graphics, pictogramState);
    }

    @Override
    public final void drawBody(Graphics graphics, boolean up)
    {
        graphics.setColor(BODY);
        graphics.beginPath();
        graphics.translate(-4.2, 2.9400000000000004);
        graphics.lineTo(-4.2, -8.399999999999999);
        graphics.clipRect(-4.2, -12.6, 0.0, -12.6);
        graphics.clipRect(4.2, -12.6, 4.2, -8.399999999999999);
        graphics.lineTo(4.2, 2.9400000000000004);
        graphics.closePath();
        graphics.fill();
        graphics.stroke();

        // The second housing spans y 3.57 to 12.6. This leaves a gap of 0.63 below the first
        // housing, which ends at 2.94.
        graphics.beginPath();
        graphics.translate(-4.2, 3.5700000000000003);
        graphics.lineTo(4.2, 3.5700000000000003);
        graphics.lineTo(4.2, 8.399999999999999);
        graphics.clipRect(4.2, 12.6, 0.0, 12.6);
        graphics.clipRect(-4.2, 12.6, -4.2, 8.399999999999999);
        graphics.closePath();
        graphics.fill();
        graphics.stroke();
        if (up) {
            graphics.drawLine(-4.2, 12.6, 4.2, 12.6);
        }
    }

    @Override
    public final double getHeight()
    {
        // The housings' outer edges lie 12.6 above and below the origin.
        return 25.2;
    }

    @Override
    public final double getWidth()
    {
        return 8.4;
    }
}
