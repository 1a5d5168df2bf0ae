/*
 * Supplies fixed row-mask tables for the digit states to ScaledLayout, which gets the size and
 * offsets through the constructor and asks fillGlyphs to fill a map from each ContentState to its
 * rows. SheetPainter holds one instance and draws its plate digits through it.
 */
package app.render.layout;

import app.railway.control.ContentState;

import java.util.EnumMap;

/**
 * Five-column, seven-row bitmap glyphs for the digit states of {@link ContentState}.
 * Each row is a bit mask, the highest of the five bits being the leftmost column.
 */
public final class DigitGlyphs extends ScaledLayout {

    /**
     * Each table holds seven masks, read top row first; the arrays are shared by every map that
     * fillGlyphs fills, so they must not be modified.
     */
    private final static int[] GLYPH_D0 = new int[]{0b01110, 0b10001, 0b10001, 0b10001, 0b10001, 0b10001, 0b01110};
    private final static int[] GLYPH_D1 = new int[]{0b00100, 0b01100, 0b00100, 0b00100, 0b00100, 0b00100, 0b01110};
    private final static int[] GLYPH_D2 = new int[]{0b01110, 0b10001, 0b00001, 0b00010, 0b00100, 0b01000, 0b11111};
    private final static int[] GLYPH_D3 = new int[]{0b01110, 0b10001, 0b00001, 0b00110, 0b00001, 0b10001, 0b01110};
    private final static int[] GLYPH_D4 = new int[]{0b00011, 0b00101, 0b01001, 0b10001, 0b11111, 0b00001, 0b00001};
    private final static int[] GLYPH_D5 = new int[]{0b11111, 0b10000, 0b11110, 0b00001, 0b00001, 0b10001, 0b01110};
    private final static int[] GLYPH_D6 = new int[]{0b01100, 0b10000, 0b10000, 0b11110, 0b10001, 0b10001, 0b01110};
    private final static int[] GLYPH_D7 = new int[]{0b11111, 0b10001, 0b00001, 0b00010, 0b00100, 0b00100, 0b00100};
    private final static int[] GLYPH_D8 = new int[]{0b01110, 0b10001, 0b10001, 0b01110, 0b10001, 0b10001, 0b01110};
    private final static int[] GLYPH_D9 = new int[]{0b01110, 0b10001, 0b10001, 0b01111, 0b00001, 0b00010, 0b01100};

    /**
     * The tables for D10 to D13 have the same seven-row form as the single digits above and are
     * registered under those states in fillGlyphs.
     */
    private final static int[] GLYPH_D10 = new int[]{0b10010, 0b10101, 0b10101, 0b10101, 0b10101, 0b10101, 0b10010};
    private final static int[] GLYPH_D11 = new int[]{0b10001, 0b10001, 0b10001, 0b10001, 0b10001, 0b10001, 0b10001};
    private final static int[] GLYPH_D12 = new int[]{0b10010, 0b10101, 0b10001, 0b10010, 0b10100, 0b10100, 0b10111};
    private final static int[] GLYPH_D13 = new int[]{0b10110, 0b10001, 0b10001, 0b10010, 0b10001, 0b10001, 0b10110};

    // ALL glyph with every bit of every row set.
    private final static int[] GLYPH_ALL = new int[]{0b11111111, 0b11111111, 0b11111111, 0b11111111, 0b11111111, 0b11111111, 0b11111111};

    /**
     * Creates the glyph set at the given position and size.
     */
    public DigitGlyphs(double glyphWidth, double glyphHeight, double positionOffset) {
        // The third argument is derived from positionOffset: SheetPainter passes 0.945, giving
        // 0.945 * 0.45 = 0.42525, while positionOffset itself is passed on unchanged as the
        // fourth.
        super(glyphWidth, glyphHeight, positionOffset * 0.45, positionOffset, 5);
    }

    /**
     * {@inheritDoc}
     *
     * @param glyphs the map to fill
     */
    @Override
    protected void fillGlyphs(EnumMap<ContentState, int[]> glyphs) {
        // Each state is mapped to its table by reference; EnumMap.put replaces any earlier entry
        // for the same key, and states not listed here, such as OFF, get no entry from this
        // method.
        glyphs.put(ContentState.D0, GLYPH_D0);
        glyphs.put(ContentState.D1, GLYPH_D1);
        glyphs.put(ContentState.D2, GLYPH_D2);
        glyphs.put(ContentState.D3, GLYPH_D3);
        glyphs.put(ContentState.D4, GLYPH_D4);
        glyphs.put(ContentState.D5, GLYPH_D5);
        glyphs.put(ContentState.D6, GLYPH_D6);
        glyphs.put(ContentState.D7, GLYPH_D7);
        glyphs.put(ContentState.D8, GLYPH_D8);
        glyphs.put(ContentState.D9, GLYPH_D9);
        glyphs.put(ContentState.D10, GLYPH_D10);
        glyphs.put(ContentState.D11, GLYPH_D11);
        glyphs.put(ContentState.D12, GLYPH_D12);
        glyphs.put(ContentState.D13, GLYPH_D13);
        // ALL receives the table whose rows are all filled, so drawing ALL fills the whole glyph
        // area.
        glyphs.put(ContentState.ALL, GLYPH_ALL);
    }
}
