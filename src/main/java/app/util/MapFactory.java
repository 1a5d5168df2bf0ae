package app.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
Factory for maps.
*/
public final class MapFactory
	{
	/**
	Create a map which iterates (e.g. returns [entrySet.iterator]) in the order items where put for the first
	time.
	*/
	public static <K,V> Map<K,V> newLinkedMap()
		{ return new LinkedHashMap<K,V>(); }

	/**
	Create a map which iterates (e.g. returns [entrySet.iterator]) in the order items where put for the first
	time.
	*/
	public static <K,V> Map<K,V> newLinkedMap(final int capacity)
		{ return new LinkedHashMap<K,V>(capacityFor(capacity),0.75f); }

	/**
	Create a map where the order of iteration (e.g. entrySet.iterator) is arbitrary.
	*/
	public static <K,V> Map<K,V> newHashMap()
		{ return new HashMap<K,V>(); }

	/**
	Create a map where the order of iteration (e.g. entrySet.iterator) is arbitrary.
	*/
	public static <K,V> Map<K,V> newHashMap(final int capacity)
		{ return new HashMap<K,V>(capacityFor(capacity),0.75f); }

	/**
	 * Sizes the table for the expected entry count at the 0.75 load factor used by the callers.
	 * Example: 12 entries give an initial capacity of 16.
	 */
	private static final int capacityFor(final int capacity)
		{ return Math.round(capacity/0.75f); }
	}
