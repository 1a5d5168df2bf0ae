/*
 * Immutable line style made of a width, dash style, cap, join and miter limit. The factories
 * return the shared DEFAULT or DOTTED instance when the arguments match, and allocate otherwise.
 * Equality covers all five fields, while the lazily cached hash skips the miter limit, and
 * toString leaves it out too.
 */
package app.drawing;

import app.util.Hashing;

public final class Stroke {

    public static final Stroke DEFAULT;
    public static final Stroke DOTTED;
    public static final Stroke DASHED;

    static {
        DEFAULT = new Stroke(1.0, DashStyle.SOLID, Cap.BUTT, Join.ROUND, 10.0);
        DOTTED = new Stroke(1.0, DashStyle.DOTTED, Cap.ROUND, Join.ROUND, 10.0);
        // DASHED differs from the others in its square cap and its miter limit of 1.0.
        DASHED = new Stroke(1.0, DashStyle.DASHED, Cap.SQUARE, Join.ROUND, 1.0);
    }

    private final double width;
    private final DashStyle dashStyle;
    private final Cap cap;
    private final Join join;
    private final double miterLimit;
    /**
     * Zero means not yet computed; a stroke whose hash really is 0 recomputes it each call.
     */
    private int hash;

    private Stroke(double width, DashStyle dashStyle, Cap cap, Join join, double miterLimit) {
        this.width = width;
        this.dashStyle = dashStyle;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
    }

    public static Stroke withWidth(double width) {
        // Builds on DOTTED rather than DEFAULT, so the result is always dotted with round caps;
        // width 1.0 returns the DOTTED instance itself.
        if (width == DOTTED.width) {
            return DOTTED;
        } else {
            return new Stroke(width, DOTTED.dashStyle, DOTTED.cap, DOTTED.join, DOTTED.miterLimit);
        }
    }

    /**
     * Arguments equal to DEFAULT's return DEFAULT itself. Any other stroke gets a miter limit of
     * 10.0.
     */
    public static Stroke create(double width, DashStyle dashStyle, Cap lineCap, Join join) {
        if (width == DEFAULT.width && dashStyle == DEFAULT.dashStyle && lineCap == DEFAULT.cap
                && join == DEFAULT.join) {
            return DEFAULT;
        }
        return new Stroke(width, dashStyle, lineCap, join, 10.0);
    }

    public static boolean equal(Stroke s1, Stroke s2) {
        return s1 == s2 || s1 != null && s2 != null && s1.sameStroke(s2);
    }

    /**
     * The miter limit is left out, which stays consistent with equals; strokes that differ only in
     * miter limit share a hash.
     */
    private int computeHash() {
        int result = 1;
        result = 31 * result + Hashing.hash(width);
        result = 31 * result + dashStyle.hashCode();
        result = 31 * result + cap.hashCode();
        result = 31 * result + join.hashCode();
        return result;
    }

    public Cap getCap() {
        return cap;
    }

    public boolean sameStroke(Stroke pen) {
        // Enums are compared by identity, and widths with exact ==, so NaN widths never match.
        return width == pen.width &&
                dashStyle == pen.dashStyle &&
                cap == pen.cap &&
                join == pen.join &&
                miterLimit == pen.miterLimit;
    }

    public Join getJoin() {
        return join;
    }

    public Stroke withMiterLimit(double newMiterLimit) {
        // Returns this when the limit is unchanged; every other field is copied as-is.
        if (this.miterLimit == newMiterLimit) {
            return this;
        } else {
            return new Stroke(this.width, this.dashStyle, this.cap, this.join, newMiterLimit);
        }
    }

    public double getMiterLimit() {
        return miterLimit;
    }

    public DashStyle getDashStyle() {
        return dashStyle;
    }

    public static Stroke withDefaultWidth(double newWidth) {
        // Yields a solid, butt-capped, round-joined stroke with miter limit 10.0; width 1.0
        // returns DEFAULT itself.
        if (newWidth == DEFAULT.width) {
            return DEFAULT;
        } else {
            return new Stroke(newWidth, DEFAULT.dashStyle, DEFAULT.cap, DEFAULT.join, DEFAULT.miterLimit);
        }
    }

    public double getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return sameStroke((Stroke) obj);
    }

    @Override
    public int hashCode() {
        if (hash == 0) {
            hash = computeHash();
        }
        return hash;
    }

    @Override
    public String toString() {
        // The miter limit is not shown, so strokes that are not equal can print the same text.
        return "Stroke width=" + width + ", style=" + dashStyle + ", cap=" + cap + ", join=" + join;
    }

    public enum Join {
        MITER, ROUND, BEVEL
    }

    public enum Cap {
        BUTT, ROUND, SQUARE
    }

    public enum DashStyle {
        SOLID,
        DOTTED,
        DASHED
    }
}
