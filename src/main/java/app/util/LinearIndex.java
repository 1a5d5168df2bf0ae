/*
 * Index for small lists that answers each non-null lookup by scanning the elements in list order
 * and comparing keys by equals, so the first match wins. Null keys can't be compared that way. The
 * position of the first null-keyed element is therefore found once at construction and reused by
 * get, indexOf and containsKey.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;

final class LinearIndex<K, V> extends KeyIndex<K, V> {
    private final ImmutableList2<V> elements;
    private final KeyExtractor<K, V> keyExtractor;
    private final int nullIndex;

    protected LinearIndex(ImmutableList2<V> elements, KeyExtractor<K, V> keyExtractor) {
        this.elements = elements;
        this.keyExtractor = keyExtractor;
        // Must run after both fields are set, since findNullIndex reads them.
        this.nullIndex = findNullIndex();
    }

    private int findNullIndex() {
        int i = 0;
        Iterator<V> it = this.elements.iterator();
        while (it.hasNext()) {
            if (this.keyExtractor.extract(it.next()) == null) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public int size2() {
        return this.elements.size();
    }

    @Override
    public boolean containsKey(K k) {
        boolean found = true;
        if (k != null) {
            Iterator<V> it = this.elements.iterator();
            while (it.hasNext()) {
                if (k.equals(this.keyExtractor.extract(it.next()))) {
                    return true;
                }
            }
            return false;
        } else if (this.nullIndex < 0) {
            found = false;
        }
        return found;
    }

    @Override
    public int indexOf(K k) {
        if (k == null) {
            return this.nullIndex;
        }
        int size = this.elements.size();
        for (int i = 0; i < size; i++) {
            if (k.equals(this.keyExtractor.extract(this.elements.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ImmutableList2<V> values() {
        return this.elements;
    }

    @Override
    public void collectPorts(Collection<? super K> collection) {
        // Adds each non-null key in list order, once per element, so equal keys appear more than
        // once.
        Iterator<V> it = this.elements.iterator();
        while (it.hasNext()) {
            K extract = this.keyExtractor.extract(it.next());
            if (extract != null) {
                collection.add(extract);
            }
        }
    }

    @Override
    public V get(K k) {
        // Scans with the iterator, e.g. elements keyed [A, B, A] give the element at 0 for A and
        // null for C.
        if (k != null) {
            Iterator<V> it = this.elements.iterator();
            while (it.hasNext()) {
                V next = it.next();
                if (k.equals(this.keyExtractor.extract(next))) {
                    return next;
                }
            }
            return null;
        } else if (this.nullIndex >= 0) {
            return this.elements.get(this.nullIndex);
        } else {
            return null;
        }
    }
}
