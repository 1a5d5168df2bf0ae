/*
 * Read-only key lookup over an ImmutableList2 that also reports its keys as a PortSource. Both
 * build methods choose by list size: 0 gives the shared EmptyIndex, 1 to 3 a LinearIndex that
 * scans, and 4 or more a HashIndex. The first build method reads keys through each element's
 * getKey.
 */
package app.util;

import app.railway.control.PortSource;

public abstract class KeyIndex<K, V> implements PortSource<K> {
    public static <A, B extends Keyed<A>> KeyIndex<A, B> build(ImmutableList2<B> list) {
        int size = list.size();
        if (size == 0) {
            return EmptyIndex.EMPTY;
        }
        KeyExtractor instance = GetKeyExtractor.getInstance();
        if (size < 4) {
            return new LinearIndex(list, instance);
        }
        return new HashIndex(list, instance);
    }

    public static <A, B> KeyIndex<A, B> build(ImmutableList2<B> list, KeyExtractor<A, B> keyExtractor) {
        int size = list.size();
        if (size == 0) {
            return EmptyIndex.EMPTY;
        }
        if (size < 4) {
            return new LinearIndex<>(list, keyExtractor);
        }
        return new HashIndex<>(list, keyExtractor);
    }

    public abstract boolean containsKey(K k);

    public abstract V get(K k);

    public abstract int indexOf(K k);

    public abstract ImmutableList2<V> values();
}
