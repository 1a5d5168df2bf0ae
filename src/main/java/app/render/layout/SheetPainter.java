package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.ContentState;
import app.railway.control.SignAspect;

/**
 * Paints the two-light signs described by {@link SignAspect}, with a digit plate below
 * the lights. The debug ALL value lights everything together.
 */
public final class SheetPainter extends ColoredPainter {

    /** Digit glyphs drawn on the plate below the lights. */
    private static final ScaledLayout DIGITS = new DigitGlyphs(0.0, 2.52, 0.945);

    /**
     * Draws the digit for the given state on the plate.
     *
     * @param g       graphics context used for drawing
     * @param content digit state to draw
     */
    private static void paintSheet(Graphics g, ContentState content) {
        // One static glyph set is shared by every SheetPainter. Its offset of 0.945 gives a third
        // superclass argument of 0.42525.
        DIGITS.drawDigit(g, content);
    }

    /**
     * Draws the upper light.
     */
    private static void drawUpperLight(Graphics g) {
        // The centre sits about 4.2 above the lower light. With radius 1.68 this leaves a 0.84 gap
        // between the two circles.
        g.drawCircle(0.0, -6.719999943673611, 1.68);
    }

    /**
     * Draws the lower light.
     */
    private static void drawLowerLight(Graphics g) {
        g.drawCircle(0.0, -2.5199999436736107, 1.68);
    }


    /**
     * Renders the lights and digit for the requested variant.
     *
     * @param g         graphics context used for drawing
     * @param type      requested variant
     */
    @Override
    public void paintVariant(Graphics g, SignAspect type) {
        ContentState digit;
        // Every case except S218 assigns digit and reaches the shared paintSheet call, which draws
        // in the colour set last.
        switch (type) {
            case S217 -> {
                g.setColor(ColoredPainter.GREEN);
                SheetPainter.drawUpperLight(g);
                g.setColor(SignalPalette.OUTLINE);
                SheetPainter.drawLowerLight(g);
                digit = ContentState.OFF;
            }
            case S219 -> {
                g.setColor(ColoredPainter.YELLOW);
                SheetPainter.drawLowerLight(g);
                g.setColor(SignalPalette.OUTLINE);
                SheetPainter.drawUpperLight(g);
                digit = ContentState.OFF;
            }
            // Returns so the shared call does not draw the plate a second time. digit is left
            // unassigned on this path, which compiles only because of this return.
            case S218 -> {
                g.setColor(ColoredPainter.YELLOW);
                SheetPainter.drawLowerLight(g);
                g.setColor(ColoredPainter.FALLBACK_COLOR);
                SheetPainter.paintSheet(g, this.getStateValue().getCurrent());
                g.setColor(SignalPalette.OUTLINE);
                SheetPainter.drawUpperLight(g);
                return;
            }
            case ALL -> {
                g.setColor(ColoredPainter.YELLOW);
                SheetPainter.drawLowerLight(g);
                g.setColor(ColoredPainter.GREEN);
                SheetPainter.drawUpperLight(g);
                g.setColor(ColoredPainter.FALLBACK_COLOR);
                // The digit keeps FALLBACK_COLOR because no setColor follows before the shared
                // call.
                digit = this.getStateValue().getCurrent();
            }
            default -> {
                g.setColor(SignalPalette.OUTLINE);
                SheetPainter.drawLowerLight(g);
                SheetPainter.drawUpperLight(g);
                digit = ContentState.OFF;
            }
        }
        SheetPainter.paintSheet(g, digit);
    }

    /**
     * Draws the sign body: a rectangle behind the lights and a plate with one rounded
     * corner below them.
     *
     * @param g       graphics context used for drawing
     * @param enabled unused
     */
    @Override
    public final void drawBody(Graphics g, boolean enabled) {
        g.setColor(SignalPalette.BACKGROUND);
        // Spans x −4.2 to 4.2, which is the 8.4 width, and y −10.5 to 0.945. The plate starts 0.63
        // lower, at 1.575.
        g.fillRect(-4.2, -10.5, 8.4, 11.445);
        g.beginPath();
        g.moveTo(-4.2, 1.575);
        g.lineTo(4.2, 1.575);
        g.lineTo(4.2, 10.5);
        g.lineTo(0.0, 10.5);
        // The curve's control point (−4.2, 10.5) rounds the bottom-left corner, and the curve ends
        // 4.2 up the left edge.
        g.drawCubicTo(-4.2, 10.5, -4.2, 10.5, -4.2, 6.3);
        g.closePath();
        g.fill();
        // Fill and stroke both use BACKGROUND, the last colour set.
        g.stroke();
    }
    
    /** {@inheritDoc} */
    @Override
    public final double getHeight() {
        // Measured from the body top at −10.5 to the plate bottom at 10.5.
        return 21.0;
    }

    /** {@inheritDoc} */
    @Override
    public final double getWidth() {
        return 8.4;
    }

}
