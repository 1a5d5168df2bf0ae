/*
 * Draws dot-matrix glyphs for ContentState values. Subclasses fill one row bit-mask table per
 * state in fillGlyphs, which the constructor calls once. drawDigit lays the dots out on a
 * pitch-spaced grid centred at the display position, or draws the display's outline when the state
 * has no glyph.
 */
package app.render.layout;

import app.drawing.Graphics;
import app.railway.control.ContentState;

import java.util.EnumMap;

/**
 * A dot-matrix display: glyphs of seven rows, each row a bit mask of the given column count (the
 * highest bit the leftmost column), drawn as dots centred on a position.
 */
public abstract class ScaledLayout
{
    private static final int ROWS = 7;

    private final double x, y, radius, pitch;
    private final int columns;
    private final EnumMap<ContentState, int[]> glyphs = new EnumMap<>(ContentState.class);

    /**
     * @param x       centre of the display
     * @param y       centre of the display
     * @param radius  radius of one dot
     * @param pitch   distance between dot centres
     * @param columns dots per row
     */
    protected ScaledLayout(double x, double y, double radius, double pitch, int columns)
    {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.pitch = pitch;
        this.columns = columns;
        // Runs inside the constructor, before any subclass field is initialised, so fillGlyphs may
        // rely only on its parameter and on constants.
        fillGlyphs(glyphs);
    }

    /** Puts the glyph of each state that has one. */
    protected abstract void fillGlyphs(EnumMap<ContentState, int[]> glyphs);

    /**
     * Draws the glyph of the state in the current colour. A state without a glyph (OFF) draws the
     * outline of the display, so its place shows unlit.
     */
    public void drawDigit(Graphics graphics, ContentState state)
    {
        // A null state is handled like a state without a glyph.
        int[] rows = state == null ? null : glyphs.get(state);
        // Centres the grid: with 5 columns and pitch 1, left is x - 2 and the columns sit at x - 2
        // to x + 2; top is y + 3 for the 7 rows.
        double left = x - (columns - 1) * pitch / 2;
        double top = y + (ROWS - 1) * pitch / 2;
        if (rows == null) {
            // The outline reaches half a pitch past the outer dot centres, so 5 columns of pitch 1
            // give a box 5 wide starting at x - 2.5.
            graphics.drawRect(left - pitch / 2, y - ROWS * pitch / 2, columns * pitch, ROWS * pitch);
            return;
        }
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < columns; column++) {
                // Tests bit columns - 1 - column, so the highest used bit is the leftmost dot:
                // with 5 columns, row 0b10001 lights columns 0 and 4. Each glyph needs at least
                // ROWS entries.
                if ((rows[row] >> (columns - 1 - column) & 1) != 0)
                    graphics.drawCircle(left + column * pitch, top - row * pitch, radius);
            }
        }
    }
}
