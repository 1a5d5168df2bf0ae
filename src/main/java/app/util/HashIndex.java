/*
 * Read-only hash lookup over an immutable element list, which KeyIndex.build uses for lists of
 * four or more. The constructor buckets element positions by key hash in two passes. indexOf, get
 * and containsKey then hash the key, scan only that bucket and compare by equals against the
 * extracted key of each stored position. Null keys never enter a bucket; the position of the first
 * one is kept in nullIndex instead.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;

final class HashIndex<K, V> extends KeyIndex<K, V> {
    private static final int[] EMPTY_BUCKET = new int[0];
    private final ImmutableList2<V> elements;
    private final KeyExtractor<K, V> keyExtractor;
    /**
     * Each bucket lists positions in ascending list order, so lookups return the first of several
     * elements with equal keys.
     */
    private final int[][] buckets;
    private final int nullIndex;

    protected HashIndex(ImmutableList2<V> elements, KeyExtractor<K, V> keyExtractor) {
        int size = elements.size();
        // Table size is the smallest power of two not below 5/4 of the element count, e.g. 10
        // elements give 12 and so 16 buckets; a power of two lets hashCode & mask pick a bucket,
        // and the mask also clears the sign bit of negative hashes.
        int tableSize = tableSize(size * 5 >> 2);
        int[] counts = new int[tableSize];
        int mask = tableSize - 1;
        // First pass: count the keys falling into each bucket.
        Iterator<V> it = elements.iterator();
        while (it.hasNext()) {
            K key = keyExtractor.extract(it.next());
            if (key != null) {
                counts[key.hashCode() & mask]++;
            }
        }
        int[][] bucketArrays = new int[tableSize][];
        int position = 0;
        // Each bucket gets an array of exactly its count; empty ones share EMPTY_BUCKET, and
        // counts go back to 0 so the second pass can use them as fill cursors.
        for (int i = 0; i < tableSize; i++) {
            int count = counts[i];
            if (count == 0) {
                bucketArrays[i] = EMPTY_BUCKET;
            } else {
                bucketArrays[i] = new int[count];
                counts[i] = 0;
            }
        }
        // Second pass: store element positions in their buckets and remember the first null key.
        int firstNull = -1;
        while (position < size) {
            K key = keyExtractor.extract(elements.get(position));
            if (key != null) {
                int bucket = key.hashCode() & mask;
                bucketArrays[bucket][counts[bucket]++] = position;
            } else if (firstNull < 0) {
                firstNull = position;
            }
            position++;
        }
        this.elements = elements;
        this.keyExtractor = keyExtractor;
        this.buckets = bucketArrays;
        this.nullIndex = firstNull;
    }

    private int tableSize(int i) {
        int size = 1;
        while (size < i) {
            size <<= 1;
        }
        return size;
    }

    private int[] bucketFor(K k) {
        return this.buckets[k.hashCode() & (this.buckets.length - 1)];
    }

    @Override
    public int size2() {
        return this.elements.size();
    }

    @Override
    public boolean containsKey(K k) {
        return indexOf(k) >= 0;
    }

    @Override
    public int indexOf(K k) {
        if (k == null) {
            // A null key can't be hashed, so its answer is the position saved during construction;
            // later null-keyed elements are never found.
            return this.nullIndex;
        }
        for (int i : bucketFor(k)) {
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
        // Keys come out in bucket order rather than list order, and a duplicate key is added once
        // per element.
        for (int[] bucket : this.buckets) {
            for (int i : bucket) {
                K extract = this.keyExtractor.extract(this.elements.get(i));
                if (extract != null) {
                    collection.add(extract);
                }
            }
        }
    }

    @Override
    public V get(K k) {
        if (k == null) {
            if (this.nullIndex >= 0) {
                return this.elements.get(this.nullIndex);
            }
            return null;
        } else {
            for (int i : bucketFor(k)) {
                V element = this.elements.get(i);
                if (k.equals(this.keyExtractor.extract(element))) {
                    return element;
                }
            }
            return null;
        }
    }
}
