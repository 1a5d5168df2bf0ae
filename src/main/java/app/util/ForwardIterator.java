/*
 * Walks a DequeList upward from index 0 and re-reads its size on every hasNext call.
 */
package app.util;

import java.util.Iterator;

class ForwardIterator implements Iterator
	{
	final DequeList list;
	private int index;

	ForwardIterator(final DequeList list)
		{ this.list=list; index=0; }

	@Override public boolean hasNext()
		{ return index<list.size(); }

	@Override public Object next()
		{ return list.getUnchecked(index++); }

	@Override public void remove()
		{
		if (index<=0)
			throw new IllegalStateException("Remove in iterator");
		final DequeList l=list;
		// Decrementing first makes the next call to next() return the element that shifts into the
		// freed slot.
		final int i=--index;
		l.remove(i);
		}
	}
