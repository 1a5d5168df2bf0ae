/*
 * Factories for hash sets; the sized ones turn an expected element count into an initial capacity
 * at load factor 0.75, so that many elements fit without a rehash.
 */
package app.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {

    public static <T> Set<T> newLinkedHashSet() {
        return new LinkedHashSet<T>();
    }

    public static <T> Set<T> newLinkedHashSet(int expectedSize) {
        return new LinkedHashSet<T>(capacityFor(expectedSize), 0.75f);
    }

    public static <T> Set<T> newHashSet() {
        return new HashSet<T>();
    }

    public static <T> Set<T> newHashSet(int expectedSize) {
        return new HashSet<T>(capacityFor(expectedSize), 0.75f);
    }

    private static final int capacityFor(int expectedSize) {
        // Rounds the count divided by 0.75; e.g. 12 gives 16, and 16 × 0.75 = 12 lets all 12
        // elements fit.
        return Math.round(expectedSize / 0.75f);
    }

}
