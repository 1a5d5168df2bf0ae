/*
 * Creates DequeList instances, empty or with a given initial capacity, by delegating to DequeList.
 */
package app.util;

public final class ListFactory
	{
	static final Object[] EMPTY_ARRAY={};



	public static <T> DequeList<T> newList()
		{ return DequeList.empty(); }

	public static <T> DequeList<T> newList(final int capacity)
		{ return DequeList.withCapacity(capacity); }
	}
