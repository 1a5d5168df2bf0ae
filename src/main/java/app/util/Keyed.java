/*
 * Element that reports its own key, read by GetKeyExtractor when KeyIndex.build gets no extractor.
 */
package app.util;

public interface Keyed<K> {
    K getKey();
}
