/*
 * Extractor that asks each element for its own key via getKey; having no state, one instance is
 * shared and getInstance casts it to the requested types.
 */
package app.util;

public final class GetKeyExtractor<K, V extends Keyed<K>> implements KeyExtractor<K, V> {
    private static final GetKeyExtractor<?, ?> INSTANCE = new GetKeyExtractor();

    private GetKeyExtractor() {
    }

    @Override
    public K extract(V v) {
        return v.getKey();
    }

    public static <A, B extends Keyed<A>> GetKeyExtractor<A, B> getInstance() {
        return (GetKeyExtractor) INSTANCE;
    }
}
