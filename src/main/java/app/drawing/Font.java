/*
 * Immutable font description made of a name, an integer size and an EnumSet of bold/italic styles.
 * Instances come only from the factories and withSize. equals, sameFont and the lazily cached hash
 * all cover the same three fields.
 */
package app.drawing;

import java.util.EnumSet;

public final class Font {

    private final String name;
    private final int size;
    /**
     * Never mutated by this class; createWithStyles clones the caller's set, and withSize shares
     * the set with the new font.
     */
    private final EnumSet<FontStyle> styles;
    /**
     * Zero means not yet computed, so a font whose hash really is 0 recomputes it on each call.
     */
    private int hash;

    private Font(String name, int size, EnumSet<FontStyle> styles) {
        this.name = name;
        this.size = size;
        this.styles = styles;
    }

    public static Font create(String name, int size) {
        return new Font(name, size, EnumSet.noneOf(FontStyle.class));
    }

    public static Font createWithStyles(String name, int size, EnumSet<FontStyle> styles) {
        // Cloning keeps later changes to the caller's set from altering this font; a null set
        // throws.
        return new Font(name, size, styles.clone());
    }

    public static boolean equal(Font f1, Font f2) {
        return f1 == f2 || f1 != null && f2 != null && f1.sameFont(f2);
    }

    private int computeHash() {
        int result = 1;
        // Requires a non-null name, or hashing throws.
        result = 31 * result + name.hashCode();
        result = 31 * result + size;
        result = 31 * result + styles.hashCode();
        return result;
    }

    public Font withSize(int newSize) {
        if (this.size == newSize) {
            return this;
        } else {
            return new Font(this.name, newSize, this.styles);
        }
    }

    public String getName() {
        return name;
    }

    public boolean sameFont(Font o) {
        // The size is compared first as the cheapest test; a null name throws here.
        return size == o.size &&
                name.equals(o.name) &&
                styles.equals(o.styles);
    }

    public int getSize() {
        return size;
    }

    public boolean isBold() {
        return styles.contains(FontStyle.BOLD);
    }

    public boolean isItalic() {
        return styles.contains(FontStyle.ITALIC);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return sameFont((Font) obj);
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
        return "Font name=" + name + ", size=" + size + ", styles=" + styles;
    }

    public enum FontStyle {
        BOLD,
        ITALIC
    }
}
