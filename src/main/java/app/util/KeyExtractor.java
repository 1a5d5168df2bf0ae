/*
 * Derives the lookup key of an element; the KeyIndex types treat a null key specially.
 */
package app.util;

public interface KeyExtractor<K, V> {
    K extract(V v);
}
