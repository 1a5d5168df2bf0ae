/*
 * Index over no elements: containsKey is false, indexOf gives -1, get gives null, values is the
 * empty list and collectPorts adds nothing, so one shared raw instance, EMPTY, serves every key
 * type.
 */
package app.util;

import java.util.Collection;

final class EmptyIndex<K, V extends Keyed<K>> extends KeyIndex<K, V> {
    public static KeyIndex EMPTY = new EmptyIndex();

    private EmptyIndex() {
    }

    @Override
    public int size2() {
        return 0;
    }

    @Override
    public boolean containsKey(K k) {
        return false;
    }

    @Override
    public int indexOf(K k) {
        return -1;
    }

    @Override
    public ImmutableList2<V> values() {
        return ImmutableList2.empty();
    }

    @Override
    public void collectPorts(Collection<? super K> collection) {
    }

    @Override
    public V get(K k) {
        return null;
    }
}
