/*
 * Immutable pairing of an image location with its loaded image object. fromSource loads the image
 * at a fixed size limit, while create wraps a value that is already loaded. Both return the shared
 * EMPTY instance when there is nothing to hold.
 */
package app.railway.control;

import app.cache.AbstractImageLoader;
import app.cache.SizeLimit;
import app.io.Location;

/**
 * Immutable value of an image file.
 */
public final class ImageFile {
    /**
     * Size limit for loading, 360 by 160, used by fromSource.
     */
    private static final SizeLimit defaultSize = SizeLimit.of(360, 160);
    public static final ImageFile EMPTY = new ImageFile(Location.EMPTY, null);

    private final Location source;
    private final Object value;

    private ImageFile(final Location source, final Object value) {
        this.source = source;
        this.value = value;
    }

    public static ImageFile fromSource(final Location source) {
        // An empty location skips loading and returns the shared EMPTY.
        if (source.isEmpty()) return EMPTY;
        final Object value = AbstractImageLoader.loadSized(source.getName(), defaultSize);
        return new ImageFile(source, value);
    }

    public static ImageFile create(final Location source, final Object value) {
        // Returns EMPTY only when both parts are empty. A null value with a real location still
        // yields a new instance, which isBlank reports as not blank.
        if (value == null && source.isEmpty()) return EMPTY;
        return new ImageFile(source, value);
    }

    public Object getValue() {
        return value;
    }

    public Location getSource() {
        return source;
    }

    public boolean isBlank() {
        return source.isEmpty() && value == null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this != o) {
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;

            final ImageFile other = (ImageFile) o;
            if (!(source.equals(other.source))) return false;
            // Image objects are compared by reference, so two separate loads of the same file are
            // not equal.
            if (value != other.value) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the source only, which stays consistent with equals because equal files always
        // have equal sources.
        return source.hashCode();
    }

    @Override
    public String toString() {
        return "Image file: " + source;
    }

}
