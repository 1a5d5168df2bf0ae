/*
 * Draws the smaller light signal, which has no right digit. drawKind lights the elements of an
 * aspect in ColorPalette colours and draws the rest in SignalPalette.OUTLINE. drawBody shifts the
 * drawing down before drawing the frame, with a single span at its top point. Only KE and HP0_ZS1
 * add the upper-left and lower-left lamps.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.ContentState;
import app.railway.control.GermanAspect;

/**
 * Paints the smaller light signal layout for a {@link GermanAspect}. Aspects without a
 * case here are drawn with every lamp unlit.
 */
public final class PlainKindPainter extends LineLayout {

    /**
     * Renders the layout for the supplied {@link GermanAspect}.
     *
     * @param g    graphics context used for drawing
     * @param kind requested aspect
     */
    @Override
    public void drawKind(Graphics g, GermanAspect kind) {
        // Cases that return have already drawn the left digit with getCurrent; all others leave
        // the switch and reach the final call, which draws the left digit OFF.
        switch (kind) {
            // KE lights the upper left; it also outlines the lower left but draws no bottom bar.
            case KE -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawUpperLeft(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawLowerRight(g);
                LineLayout.drawCenter(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawLowerLeft(g);
            }

            case HP0 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawCenter(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
            }

            case KS1 -> {
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawCenter(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawLowerRight(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
            }

            case KS1_ZS3 -> {
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawCenter(g);
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawLowerRight(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                return;
            }

            // The lower centre is lit in TERTIARY, together with the lower right in PRIMARY.
            case HP0_ZS7 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.TERTIARY);
                LineLayout.drawLowerCenter(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawCenter(g);
                LineLayout.drawBottomBar(g);
            }

            // Lights the lower left in QUATERNARY and outlines the upper left; the bottom bar is
            // not drawn here.
            case HP0_ZS1 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLowerLeft(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawCenter(g);
                LineLayout.drawLowerCenter(g);
                LineLayout.drawUpperLeft(g);
            }

            // The bottom bar is lit in QUATERNARY, together with the lower right in PRIMARY.
            case HP0_SH1 -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawBottomBar(g);
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawCenter(g);
                LineLayout.drawLowerCenter(g);
            }

            // Lights the lower right, the centre, the bottom bar and the left digit with
            // getCurrent all together, leaving only the lower centre in outline.
            case ALL -> {
                g.setColor(ColorPalette.PRIMARY);
                LineLayout.drawLowerRight(g);
                g.setColor(ColorPalette.SECONDARY);
                LineLayout.drawCenter(g);
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawLowerCenter(g);
                return;
            }

            // Only the left digit is lit; the case returns so that the digit is not drawn over as
            // OFF.
            case ZS3 -> {
                g.setColor(ColorPalette.QUATERNARY);
                LineLayout.drawLeftDigit(g, this.getStateValue().getCurrent());
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawLowerRight(g);
                LineLayout.drawCenter(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
                return;
            }

            // Aspects without their own case here, such as KS2 or any combination with ZS3V, show
            // all four lamps unlit.
            default -> {
                g.setColor(SignalPalette.OUTLINE);
                LineLayout.drawLowerRight(g);
                LineLayout.drawCenter(g);
                LineLayout.drawBottomBar(g);
                LineLayout.drawLowerCenter(g);
            }
        }

        // The colour is still OUTLINE from the case, so the left digit appears blank.
        LineLayout.drawLeftDigit(g, ContentState.OFF);
    }

    /**
     * Moves the drawing down and draws the signal frame with the span at its top point.
     *
     * @param g                   graphics context used for drawing
     * @param unexpectedRenderData unused
     */
    @Override
    public void drawBody(Graphics g, boolean unexpectedRenderData) {
        // Shifts the drawing down by 4.0425 units before the frame is drawn, so the frame and the
        // top span sit lower than in LineKindPainter; no bottom span is drawn.
        g.translate(0.0, 4.0425);
        LineLayout.drawFrame(g);
        LineLayout.drawSpan(g, LineLayout.TOP_POINT.getX(), LineLayout.TOP_POINT.getY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double getHeight() {
        // One fixed height for every aspect, smaller than the 32.13 of LineKindPainter.
        return 24.045;
    }
}
