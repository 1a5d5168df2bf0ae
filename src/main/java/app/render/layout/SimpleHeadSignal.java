/*
 * Paints a two-lamp Hl head inside the base frame, with green at lower right and yellow at lower
 * left. The trailing drawLampLowerLeft uses whatever colour each breaking case left set.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.HeadAspect;

public final class SimpleHeadSignal extends AbstractSignalPart
{
    @Override
    public void drawAspect(Graphics graphics, HeadAspect aspect)
    {
        switch (aspect) {
        default:
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            break;
        case HL1:
        case HL4:
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            graphics.setColor(UNLIT);
            break;
        // HL10 and HL7 light the yellow lamp and return, skipping the trailing call that would
        // repaint it.
        case HL10:
        case HL7:
            graphics.setColor(YELLOW);
            drawLampLowerLeft(graphics);
            graphics.setColor(UNLIT);
            drawLampLowerRight(graphics);
            return;
        case ALL:
            graphics.setColor(GREEN);
            drawLampLowerRight(graphics);
            graphics.setColor(YELLOW);
            // Yellow stays set so that the trailing call lights the left lamp.
            break;
        }
        drawLampLowerLeft(graphics);
    }

    @Override
    public final void drawBody(Graphics graphics, boolean up)
    {
        graphics.setColor(BODY);
        drawFrame(graphics);
        if(up)
            graphics.drawLine(-4.62, 8.4, 4.62, 8.4);
    }

    @Override
    public final double getHeight()
    {
        return 16.8;
    }

}
