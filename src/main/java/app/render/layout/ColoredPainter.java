package app.render.layout;

import app.drawing.Color2;
import app.drawing.Graphics;
import app.railway.control.Aspect2;
import app.railway.control.SignAspect;

/**
 * Paints signs whose state is described by a {@link SignAspect}. Subclasses draw each
 * variant; any other aspect type is drawn as {@link SignAspect#ALL}.
 */
public abstract class ColoredPainter extends SignalPalette {

    /** Red light colour. */
    public static final Color2 RED = Color2.fromRgb(0xe3, 0x2b, 0x26);
    /** Green light colour. */
    public static final Color2 GREEN = Color2.fromRgb(0x00, 0x8a, 0x53);
    /** Yellow light colour. */
    public static final Color2 YELLOW = Color2.fromRgb(0xfe, 0xcc, 0x11);
    /** Colour used to draw the digit. */
    public static final Color2 FALLBACK_COLOR = Color2.WHITE;

    /**
     * Paints the sign variant demanded by {@code type}.
     *
     * @param g    graphics context used for drawing
     * @param type the variant to render
     */
    public abstract void paintVariant(Graphics g, SignAspect type);

    /**
     * Renders the requested aspect, using {@link SignAspect#ALL} when the aspect is not a
     * {@link SignAspect}.
     *
     * @param g          graphics context used for drawing
     * @param entityType requested aspect
     */
    @Override
    public final void drawAspect(Graphics g, Aspect2 entityType) {
        // A null aspect also fails the instanceof test, so null is drawn as ALL rather than passed
        // on. Because paint is final, every subclass gets this fallback and overrides paintVariant
        // instead.
        var type = entityType instanceof SignAspect type1 ? type1 : SignAspect.ALL;
        // paintVariant never receives null from here, since type is either the matched SignAspect
        // or the ALL constant.
        this.paintVariant(g, type);
    }
}
