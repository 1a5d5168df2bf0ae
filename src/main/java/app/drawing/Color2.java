/*
 * Immutable color packed into one 32-bit ARGB int, with named constants built in the static
 * initializer. Most factories mask each component to 0–255 before shifting it into place. The
 * getters shift and mask the same int back out, and average, withAlpha and getLightness derive new
 * values from them. Equality and hashing use only the packed int, and the static equal also
 * accepts nulls.
 */
package app.drawing;

public final class Color2 {

    public static final Color2 WHITE;
    public static final Color2 LIGHT_GRAY;
    public static final Color2 SILVER;
    public static final Color2 GRAY;
    public static final Color2 DARK_GRAY;
    public static final Color2 DIM_GRAY;
    public static final Color2 BLACK;
    public static final Color2 RED;
    public static final Color2 PINK;
    public static final Color2 ORANGE;
    public static final Color2 YELLOW;
    public static final Color2 GREEN;
    public static final Color2 DARK_GREEN;
    public static final Color2 MAGENTA;
    public static final Color2 CYAN;
    public static final Color2 BLUE;

    public static final Color2 CRIMSON;
    public static final Color2 GOLDENROD;

    public static final Color2 DEFAULT_GREEN;
    public static final Color2 AZURE;
    public static final Color2 BRIGHT_ORANGE;
    public static final Color2 DEFAULT_RED;

    /**
     * Alpha is held in bits 24–31, red in 16–23, green in 8–15 and blue in 0–7.
     */
    private final int argb;

    static {
        WHITE = Color2.gray(255);
        LIGHT_GRAY = Color2.gray(224);
        SILVER = Color2.gray(192);
        GRAY = Color2.gray(128);
        DARK_GRAY = Color2.gray(64);
        DIM_GRAY = Color2.gray(32);
        BLACK = Color2.gray(0);
        RED = Color2.red(255);
        PINK = Color2.fromRgb(255, 175, 175);
        ORANGE = Color2.fromRgb(255, 200, 0);
        YELLOW = Color2.fromRgb(255, 255, 0);
        GREEN = Color2.green(255);
        DARK_GREEN = Color2.green(192);
        MAGENTA = Color2.fromRgb(255, 0, 255);
        CYAN = Color2.fromRgb(0, 255, 255);
        BLUE = Color2.blue(255);
        CRIMSON = Color2.red(240);
        GOLDENROD = Color2.fromRgb(240, 224, 64);

        // DEFAULT_GREEN and DEFAULT_RED alias existing instances, so they are identical to
        // DARK_GREEN and RED.
        DEFAULT_GREEN = Color2.DARK_GREEN;
        AZURE = fromRgb(0, 128, 255);
        BRIGHT_ORANGE = fromRgb(255, 128, 0);
        DEFAULT_RED = Color2.RED;
    }

    private Color2(int argb) {
        this.argb = argb;
    }

    public static Color2 fromArgb(int argb) {
        return new Color2(argb);
    }

    public static Color2 fromRgb(int r, int g, int b) {
        int argb = 255 << 24; // Set alpha to 255 (opaque)
        // Only the low 8 bits of each component survive, so r=300 stores 300&255=44.
        argb |= (r & 255) << 16;
        argb |= (g & 255) << 8;
        argb |= (b & 255) << 0;
        return new Color2(argb);
    }

    public static Color2 fromRgba(int a, int r, int g, int b) {
        int argb = (a & 255) << 24;
        argb |= (r & 255) << 16;
        argb |= (g & 255) << 8;
        argb |= (b & 255) << 0;
        return new Color2(argb);
    }

    public static boolean equal(Color2 c1, Color2 c2) {
        // Two nulls count as equal; a single null does not.
        return c1 == c2 || c1 != null && c2 != null && c1.sameArgb(c2);
    }

    public static Color2 blue(int value) {
        // Red and green stay zero, so blue(255) is opaque pure blue.
        int argb = (value & 255) << 0;
        argb |= 255 << 24; // Set alpha to 255 (opaque)
        Color2 c = new Color2(argb);
        return c;
    }

    // Returns Color with equal R, G and B components.
    public static Color2 gray(int value) {
        int argb = 255 << 24; // Set alpha to 255 (opaque)
        argb |= (value & 255) << 16;
        argb |= (value & 255) << 8;
        argb |= (value & 255) << 0;
        Color2 c = new Color2(argb);
        return c;
    }

    public static Color2 green(int value) {
        int argb = (value & 255) << 8;
        argb |= 255 << 24; // Set alpha to 255 (opaque)
        Color2 c = new Color2(argb);
        return c;
    }

    public static Color2 red(int value) {
        int argb = (value & 255) << 16;
        argb |= 255 << 24;
        return new Color2(argb);
    }

    public static Color2 opaque(int rgb) {
        // The low 24 bits are kept unmasked, and the alpha byte is forced to 255.
        return new Color2(rgb | 255 << 24);
    }

    public int getAlpha() {
        // The arithmetic shift sign-extends for alpha above 127, and the mask strips those extra
        // bits.
        return argb >> 24 & 255;
    }

    public boolean sameArgb(Color2 other) {
        return argb == other.argb;
    }

    public int getBlue() {
        return argb >> 0 & 255;
    }

    public Color2 average(Color2 c) {
        // Identical colors short-circuit to this; a null argument throws on c.argb.
        if (argb == c.argb) {
            return this;
        }
        // Addition binds tighter than the shift, so each channel is the floored mean: red 255 and
        // 0 average to 127.
        int A = getAlpha() + c.getAlpha() >> 1;
        int R = getRed() + c.getRed() >> 1;
        int G = getGreen() + c.getGreen() >> 1;
        int B = getBlue() + c.getBlue() >> 1;
        return fromRgba(A, R, G, B);
    }

    public int getGreen() {
        return argb >> 8 & 255;
    }

    /**
     * Returns the midpoint of the smallest and largest channel on a 0–255 scale; for (255,128,0)
     * this is (0+255)>>1 = 127.
     */
    public int getLightness() {
        final int a = getRed();
        final int b = getGreen();
        final int c = getBlue();
        int min;
        int max;
        if (b < a) {
            min = b;
            max = a;
        } else {
            min = a;
            max = b;
            if (b <= a) {
                max = a;
            }
        }
        if (c < min) {
            min = c;
        } else if (c > max) {
            max = c;
        }
        return min + max >> 1;
    }

    public int getRgb() {
        // Drops the alpha byte and keeps only the RGB bits.
        return argb & 0x00ffffff;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return sameArgb((Color2) obj);
    }

    public int getRed() {
        return argb >> 16 & 255;
    }

    public int getArgb() {
        return argb;
    }

    public Color2 withAlpha(int alpha) {
        if (getAlpha() == alpha) {
            return this;
        }
        // alpha is not masked, so only its low 8 bits land in the top byte.
        int argb = alpha << 24;
        argb |= this.argb & 0x00ffffff;
        return new Color2(argb);
    }

    public boolean isOpaque() {
        return (this.argb & 0xff000000) == 0xff000000;
    }

    @Override
    public int hashCode() {
        // Depends only on argb, which keeps it consistent with equals.
        int argb = this.argb;
        return argb ^ argb >>> 8;
    }

    @Override
    public String toString() {
        // Alpha is not included in the text.
        return "Color[r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue() + "]";
    }
}
