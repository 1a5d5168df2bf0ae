/*
 * Paints a three-lamp colour light signal with lamps stacked on the vertical axis at y -5.04, 0
 * and 5.04, each of radius 2.1. Each case of the aspect switch sets the lit colour and draws the
 * lit lamps, then switches to UNLIT and draws the rest, so every listed aspect repaints all three
 * lamps. The Aspect2 overload narrows its argument to SignalAspect2 before switching. drawBody
 * outlines the housing whose size getWidth and getHeight report.
 */
package app.render.layout;

import app.drawing.Color2;
import app.drawing.Graphics;
import app.railway.control.Aspect2;
import app.railway.control.SignalAspect2;

/**
 * Three-lamp colour light signal: red on the bottom, amber in the middle, green on top.
 */
public final class ColorLightSignal extends SignalPalette
{
    public static final Color2 redLamp = Color2.CRIMSON, greenLamp = Color2.fromRgb(0, 0xa0, 0x40), amberLamp = Color2.fromRgb(0xfe, 0x9d, 0);

    public void drawAspect(Graphics graphics, SignalAspect2 aspect)
    {
        // A constant that is not listed below draws nothing. A null passed straight to this
        // overload throws NullPointerException from the switch.
        switch (aspect) {
        case STOP:
            graphics.setColor(redLamp);
            graphics.drawCircle(0, -5.04, 2.1);
            graphics.setColor(UNLIT);
            graphics.drawCircle(0, 0, 2.1);
            graphics.drawCircle(0, 5.04, 2.1);
            break;
        case GO:
            graphics.setColor(greenLamp);
            graphics.drawCircle(0, 5.04, 2.1);
            graphics.setColor(UNLIT);
            graphics.drawCircle(0, -5.04, 2.1);
            graphics.drawCircle(0, 0, 2.1);
            break;
        case EXPECT_STOP:
        case SIGHT:
            graphics.setColor(amberLamp);
            graphics.drawCircle(0, 0, 2.1);
            graphics.setColor(UNLIT);
            graphics.drawCircle(0, -5.04, 2.1);
            graphics.drawCircle(0, 5.04, 2.1);
            break;
        // Red and amber are lit together and green stays dark.
        case EXPECT_GO:
            graphics.setColor(redLamp);
            graphics.drawCircle(0, -5.04, 2.1);
            graphics.setColor(amberLamp);
            graphics.drawCircle(0, 0, 2.1);
            graphics.setColor(UNLIT);
            graphics.drawCircle(0, 5.04, 2.1);
            break;
        case ALL:
            graphics.setColor(redLamp);
            graphics.drawCircle(0, -5.04, 2.1);
            graphics.setColor(amberLamp);
            graphics.drawCircle(0, 0, 2.1);
            graphics.setColor(greenLamp);
            graphics.drawCircle(0, 5.04, 2.1);
            break;
        case NONE:
            graphics.setColor(UNLIT);
            graphics.drawCircle(0, -5.04, 2.1);
            graphics.drawCircle(0, 0, 2.1);
            graphics.drawCircle(0, 5.04, 2.1);
            break;
        }
    }

    @Override
    public void drawAspect(Graphics graphics, Aspect2 aspect)
    {
        // Any other Aspect2, and null, falls back to ALL, which lights every lamp.
        drawAspect(graphics, aspect instanceof SignalAspect2 ? (SignalAspect2)aspect : SignalAspect2.ALL);
    }

    @Override
    public void drawBody(Graphics graphics, boolean highlight)
    {
        graphics.setColor(BODY);
        graphics.drawArc(-3.78, -8.4, 7.56, 16.8, 3.78);
        // The highlight adds a line across the housing's top edge at y 8.4, which is half of the
        // 16.8 height.
        if(highlight)
        {
            graphics.drawLine(-3.78, 8.4, 3.78, 8.4);
        }
    }

    @Override
    public double getHeight() {
        return 16.8;
    }

    @Override
    public double getWidth() {
        return 7.56;
    }

}
