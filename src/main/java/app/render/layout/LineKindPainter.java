/*
 * Draws the larger light signal. drawKind chooses which lamps, which lower-centre element and
 * which of the two digit positions are lit for an aspect, and drawBody draws the frame with spans
 * at its top and bottom points. Lit elements are drawn after setting one of the ColorPalette
 * colours, and the remaining elements are drawn in SignalPalette.OUTLINE. The left digit shows the
 * state's current value and the right digit shows its expected value. getHeight reports one fixed
 * height for every aspect.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.ContentState;
import app.railway.control.GermanAspect;

/**
 * Paints the light signal layout for every {@link GermanAspect}: lit lamps in their
 * colour, the others as outline, and the Zs3/Zs3V digits where the aspect shows them.
 */
public class LineKindPainter extends LineLayout {

    /**
     * Renders the layout for the supplied {@link GermanAspect}.
     *
     * @param g    graphics context used for drawing
     * @param kind requested aspect
     */
    @Override
    public void drawKind(Graphics g, GermanAspect kind) {
        // Cases that end in return draw everything themselves. HP0, KS1, KS2 and the default leave
        // the switch and finish at the shared tail below, which adds the bottom bar, the lower
        // centre and both digits as unlit. A new case without return therefore gets that tail too.
        switch (kind) {
            // Lit parts are drawn first, each after setting its colour, and only then is the
            // colour switched to OUTLINE for the unlit ones; moving a setColor call would draw lit
            // parts in the outline colour. Here the left digit shows getCurrent in QUATERNARY and
            // the right digit is drawn OFF.
            case KS1_ZS3 -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawUpperRight(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // Same as KS1_ZS3, except that the left side is lit in TERTIARY in place of the upper
            // right in SECONDARY, and the upper right joins the unlit parts.
            case KS2_ZS3 -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawLeftSide(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // Only the expected value is shown, on the right digit in TERTIARY, so the left digit
            // is drawn last as OFF in the outline colour.
            case KS1_ZS3V -> {
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawUpperRight(g);
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawDigit(g, this.getStateValue().getExpected());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawLeftDigit(g, ContentState.OFF);
                return;
            }

            // Both digits are lit, so neither is drawn OFF; the left digit takes getCurrent and
            // the right digit takes getExpected.
            case KS1_ZS3_ZS3V -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawUpperRight(g);
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawDigit(g, this.getStateValue().getExpected());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                return;
            }
            
            // Like KS1_ZS3, but with the upper right unlit, so the left digit is the only lit
            // element.
            case ZS3 -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawUpperRight(g);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // Like KS1_ZS3V, but with the upper right unlit: only the right digit shows, with
            // getExpected.
            case ZS3V -> {
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawDigit(g, this.getStateValue().getExpected());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawUpperRight(g);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawLeftDigit(g, ContentState.OFF);
                return;
            }

            // Both digits are lit as in KS1_ZS3_ZS3V, while every lamp, including the upper right,
            // is drawn in the outline colour.
            case ZS3_ZS3V -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawDigit(g, this.getStateValue().getExpected());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawUpperRight(g);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                return;
            }

            // There is no return here. After the lower right is lit in PRIMARY and three lamps are
            // outlined, the tail adds the bottom bar, the lower centre and both digits as OFF,
            // still in the outline colour set last.
            case HP0 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawLeftSide(g);
            }

            // Lights the upper right in SECONDARY; the tail completes the unlit elements.
            case KS1 -> {
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawUpperRight(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawLeftSide(g);
            }

            // Lights the left side in TERTIARY; the tail completes the unlit elements.
            case KS2 -> {
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawLeftSide(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawUpperRight(g);
            }

            // The lower centre is lit in TERTIARY together with the lower right in PRIMARY; both
            // digits are drawn OFF here before returning.
            case HP0_ZS7 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawLowerCenter(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLeftDigit(g, ContentState.OFF);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // The lower left is lit in QUATERNARY and the upper left is drawn in outline, while
            // the bottom bar is not drawn in this case.
            case HP0_ZS1 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLowerLeft(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawUpperLeft(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawLeftDigit(g, ContentState.OFF);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // Here the bottom bar is lit in QUATERNARY instead of being drawn in outline.
            case HP0_SH1 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawBottomBar(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawLeftDigit(g, ContentState.OFF);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // Only the upper left is lit; the lower left is outlined and the bottom bar is not
            // drawn.
            case KE -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawUpperLeft(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawLeftSide(g);
                LineLayout.drawLowerLeft(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawLeftDigit(g, ContentState.OFF);
                LineLayout.drawDigit(g, ContentState.OFF);
                return;
            }

            // Debug view that lights every lamp and both digits at once. TERTIARY covers both the
            // left side and the right digit, and QUATERNARY covers both the bottom bar and the
            // left digit, so each of those setColor calls serves the two draws that follow it.
            // Only the top bar and the lower centre stay in outline.
            case ALL -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawUpperRight(g);
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawLeftSide(g);
                LineLayout.drawDigit(g, this.getStateValue().getExpected());
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerCenter(g);
                return;
            }

            // Any aspect without its own case draws these four lamps in outline and then goes on
            // to the tail.
            default -> {
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawTopBar(g);
                LineLayout.drawLowerRight(g);
                LineLayout.drawUpperRight(g);
                LineLayout.drawLeftSide(g);
            }
        }

        // Remaining unlit lamps and digits for HP0, KS1, KS2 and the default.
        LineLayout.drawBottomBar(g);
        // The colour here is still OUTLINE, set last by each case that reaches this point.
        LineLayout.drawLowerCenter(g);

        // Both digits are drawn blank with ContentState.OFF.
        LineLayout.drawLeftDigit(g, ContentState.OFF);
        LineLayout.drawDigit(g, ContentState.OFF);
    }

    /**
     * Draws the signal frame and the spans at its top and bottom points.
     *
     * @param g                   graphics context used for drawing
     * @param unexpectedRenderData unused
     */
    @Override
    public void drawBody(Graphics g, boolean unexpectedRenderData) {
        // The frame is drawn first, so the spans at TOP_POINT and BOTTOM_POINT are painted over
        // it; the boolean argument has no effect.
        LineLayout.drawFrame(g);
        LineLayout.drawSpan(g, LineLayout.TOP_POINT.getX(), LineLayout.TOP_POINT.getY());
        LineLayout.drawSpan(g, LineLayout.BOTTOM_POINT.getX(), LineLayout.BOTTOM_POINT.getY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double getHeight() {
        // Fixed for every aspect; because the method is final, subclasses cannot change it.
        return 32.13;
    }
}
