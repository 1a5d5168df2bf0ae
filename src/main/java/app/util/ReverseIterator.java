/*
 * Walks a DequeList from its last index down to 0; index holds the position that the next call to
 * next() will return.
 */
package app.util;

import java.util.Iterator;

class ReverseIterator implements Iterator
	{
	final DequeList list;
	private int index;

	ReverseIterator(final DequeList list)
		{ this.list=list; this.index=list.size()-1; }

	@Override public boolean hasNext()
		{ return index>=0; }

	@Override public Object next()
		{ return list.getUnchecked(index--); }

	@Override public void remove()
		{
		// The element last returned by next() is at index+1
		if (index+1>=list.size())
			throw new IllegalStateException("Remove in iterator");
		// Removing above index leaves lower positions in place, so index needs no adjustment.
		list.remove(index+1);
		}
	}
