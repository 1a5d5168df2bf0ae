package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

/**
 * An immutable, iterable set of item keys backed by an ImmutableList2. Null or empty input to
 * either factory returns the shared EMPTY instance, so empty configurations allocate nothing.
 * Equality and hashCode both delegate to the backing lists' contents.
 */
public final class Configuration2 implements Iterable<ItemKey> {
    /**
     * Set through emptySet during class loading because the constructor is private, so the
     * factories can return it.
     */
    public static final Configuration2 EMPTY = emptySet();

    private final ImmutableList2<ItemKey> items;

    private Configuration2(ImmutableList2<ItemKey> items) {
        this.items = items;
    }

    public static Configuration2 of(ItemKey... keys) {
        if (keys == null || keys.length == 0) return EMPTY;
        return new Configuration2(ImmutableList2.of(keys));
    }

    private static Configuration2 emptySet() {
        ImmutableList2<ItemKey> items = ImmutableList2.empty();
        return new Configuration2(items);
    }

    public static Configuration2 of(Collection<ItemKey> collection) {
        if (collection == null || collection.isEmpty()) return EMPTY;
        return new Configuration2(ImmutableList2.copyOf(collection));
    }

    public int size() {
        return items.size();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (Configuration2.class != obj.getClass()) return false;
        Configuration2 other = (Configuration2) obj;
        // Two instances built from the same keys compare equal even when they are different
        // objects.
        return items.contentEquals(other.items);
    }

    public int hashCode() {
        return items.hashCode();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Iterator<ItemKey> iterator() {
        return items.iterator();
    }

    public String toString() {
        return "Configuration=" + items;
    }
}
