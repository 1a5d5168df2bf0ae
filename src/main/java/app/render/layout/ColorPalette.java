/*
 * Gives every signal painter one set of lamp and body colours as shared constants, with aliases
 * under lamp names. It also requires each painter to report the width and height of its drawing
 * around the origin, which SignalPalette.getSize combines.
 */
package app.render.layout;

import app.drawing.Color2;

/**
 * The lamp and body colours shared by every signal painter, and the size every painter reports.
 * Lamps that are lit use PRIMARY (red), SECONDARY (green), TERTIARY (yellow) or QUATERNARY (white,
 * digits and white lamps); lamps that are off use UNLIT.
 */
public abstract class ColorPalette
{
    /**
     * RED, GREEN, YELLOW and FALLBACK_COLOR below hold these same objects, so changing one of the
     * four here changes its alias too.
     */
    public static final Color2 PRIMARY = Color2.fromRgb(0xe3, 0x2b, 0x26);
    public static final Color2 SECONDARY = Color2.fromRgb(0x00, 0x8a, 0x53);
    public static final Color2 TERTIARY = Color2.fromRgb(0xfe, 0xcc, 0x11);
    public static final Color2 QUATERNARY = Color2.WHITE;

    /** Same colours under the names the lamp painters use. */
    public static final Color2 RED = PRIMARY, GREEN = SECONDARY, YELLOW = TERTIARY,
            FALLBACK_COLOR = QUATERNARY;

    /** A lamp that is off. */
    public static final Color2 UNLIT = Color2.DARK_GRAY;
    /** The signal's housing. */
    public static final Color2 BODY = Color2.BLACK;

    /** Width of the drawing, centred on the origin. */
    public abstract double getWidth();

    /** Height of the drawing, centred on the origin. */
    public abstract double getHeight();
}
