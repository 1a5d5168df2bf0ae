/*
 * Paints the full Hl head: a centre lamp, a lower-right lamp, upper-left and upper-right lamps,
 * two small mid lamps and two rows of four small lamps near the top. Each case of the HeadAspect
 * switch sets one colour and draws the lamps lit in it, then sets UNLIT and draws every remaining
 * group. As a result, each listed aspect repaints the same set of lamps, and no lamp lit by an
 * earlier call stays lit. drawBody draws the frame, with a cap band above it, in BODY colour.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.HeadAspect;

public final class HeadLampSignal extends AbstractSignalPart
{
    @Override
    public void drawAspect(Graphics graphics, HeadAspect aspect)
    {
        // Placing default first changes nothing in Java: it still catches every constant that is
        // not listed and draws the whole head dark. A null aspect passed directly throws
        // NullPointerException.
        switch (aspect) {
        default:
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawLampUpperLeft(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        case HL1:
        case HL4:
            // HL1 and HL4 light only the green lower-right lamp.
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawLampUpperLeft(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        // KE lights only the left mid lamp, so the two mid lamps are drawn one by one here instead
        // of through drawLowerLamps.
        case KE:
            graphics.setColor(FALLBACK_COLOR);
            drawLampMidLeft(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            drawLampLowerRight(graphics);
            drawLampUpperLeft(graphics);
            drawLampUpperRight(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            drawLampMidRight(graphics);
            break;
        case HL_40:
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        case HL_60:
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            // HL_60 adds the top row, in yellow, to the HL_40 picture.
            drawRowTop(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawRowNearTop(graphics);
            break;
        case HL_100:
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            graphics.setColor(GREEN);
            // HL_100 differs from HL_60 in which row it lights: the 9.45 row in green rather than
            // the 11.55 row in yellow.
            drawRowNearTop(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawRowTop(graphics);
            break;
        case HL13:
        case HP0:
            // HL13 and HP0 show the red centre lamp alone.
            graphics.setColor(RED);
            drawCenterLamp(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawLowerLamps(graphics);
            drawLampUpperLeft(graphics);
            drawLampUpperRight(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        // HL13E moves the red light from the centre lamp to the upper-right lamp.
        case HL13E:
            graphics.setColor(RED);
            drawLampUpperRight(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawLowerLamps(graphics);
            drawLampUpperLeft(graphics);
            drawCenterLamp(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        case HL13_RA12:
            graphics.setColor(RED);
            drawCenterLamp(graphics);
            graphics.setColor(FALLBACK_COLOR);
            // HL13_RA12 lights both mid lamps, while HL13_ZS1 below lights only the left one.
            drawLowerLamps(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawLampUpperLeft(graphics);
            drawLampUpperRight(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        case HL13_ZS1:
            graphics.setColor(RED);
            drawCenterLamp(graphics);
            graphics.setColor(FALLBACK_COLOR);
            drawLampMidLeft(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            drawLampUpperLeft(graphics);
            drawLampUpperRight(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            drawLampMidRight(graphics);
            break;
        case HL3B:
        case HL6B:
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            drawRowTop(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawRowNearTop(graphics);
            break;
        // These show the same lamps as HL3B and HL6B, without the yellow top row.
        case HL3A:
        case HL6A:
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawRowNearTop(graphics);
            drawRowTop(graphics);
            break;
        case HL5:
        // HL5 and HL2 light the 9.45 row in green, along with the green lower-right and yellow
        // upper-left lamps.
        case HL2:
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            drawRowNearTop(graphics);
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            graphics.setColor(UNLIT);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            drawLowerLamps(graphics);
            drawRowTop(graphics);
            break;
        // ALL lights every group at once and has no UNLIT step.
        case ALL:
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            drawRowNearTop(graphics);
            graphics.setColor(YELLOW);
            drawLampUpperLeft(graphics);
            drawRowTop(graphics);
            graphics.setColor(RED);
            drawCenterLamp(graphics);
            drawLampUpperRight(graphics);
            graphics.setColor(FALLBACK_COLOR);
            drawLowerLamps(graphics);
            break;
        }
    }

    @Override
    public final void drawBody(Graphics graphics, boolean up)
    {
        graphics.moveTo(0, -2.1);
        graphics.setColor(BODY);
        drawFrame(graphics);
        drawCapBand(graphics);
    }

    @Override
    public final double getHeight()
    {
        // This is 16.8 for the frame plus 4.2 for the cap band above it.
        return 21.0;
    }
}
