package app.util;

import java.util.Collection;

/**
 * Base for immutable collections. Every mutator throws UnsupportedOperationException, and most are
 * final so subclasses cannot make them work again.
 */
public abstract class ImmutableCollection2<E> implements ImmutableCollection<E>
	{
	protected final void rejectMutation()
		{ throw new UnsupportedOperationException("Immutable collection"); }



	/**
	Not allowed, the collection is immutable.
	*/
	public final E set(final int index,final E element)
		{
		rejectMutation();
		// Never reached because rejectMutation always throws. The compiler cannot see that, so a
		// value is still returned.
		return null;
		}

    /**
    Not allowed, the collection is immutable.
    */
	public final void add(final int index,final E element)
		{ rejectMutation(); }

    /**
    Not allowed, the collection is immutable.
    */
	public final E remove(final int index)
		{
		rejectMutation();
		return null;
		}

    /**
    Not allowed, the collection is immutable.
    */
	public final boolean addAll(final int index,final Collection<? extends E> collection)
		{
		rejectMutation();
		return false;
		}

	/**
	Not allowed, the collection is immutable.
	*/
	@Override public boolean remove(final Object object)
		{
		rejectMutation();
		return false;
		}

    /**
    Not allowed, the collection is immutable.
    */
	@Override public final boolean add(final E element)
		{
		rejectMutation();
		return false;
		}

	/**
	Not allowed, the collection is immutable.
	*/
	@Override public final boolean addAll(final Collection<? extends E> collection)
		{
		rejectMutation();
		return false;
		}

	/**
	Not allowed, the collection is immutable.
	*/
	@Override public final void clear()
		{ rejectMutation(); }

	/**
	Not allowed, the collection is immutable.
	*/
	@Override public final boolean removeAll(final Collection<?> collection)
		{
		rejectMutation();
		return false;
		}

	/**
	Not allowed, the collection is immutable.
	*/
	@Override public final boolean retainAll(final Collection<?> collection)
		{
		rejectMutation();
		return false;
		}
	}
