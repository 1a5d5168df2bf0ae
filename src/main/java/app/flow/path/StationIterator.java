/*
 * Walks a list of station blocks in order, yielding each block's directed element; removal always
 * throws.
 */
package app.flow.path;

import app.railway.control.DirectedElement;
import app.railway.control.StationBlock;
import app.util.ImmutableList2;

import java.util.Iterator;
import java.util.NoSuchElementException;

class StationIterator implements Iterator<DirectedElement> {

	final StationSet stationSet;
	final ImmutableList2 stations;
	private int index;

	StationIterator(StationSet stationSet, ImmutableList2 stations) {
		this.stationSet = stationSet;
		this.stations = stations;
		this.index = 0;
	}

	@Override
	public boolean hasNext() {
		// The index only grows, so once it reaches the list size the iterator is exhausted.
		return index < stations.size();
	}

	@Override
	public DirectedElement next() {
		try {
			// The index advances before the get and cast, so even a failed call moves past that
			// entry; an IndexOutOfBoundsException past the end becomes the NoSuchElementException
			// that Iterator requires.
			return ((StationBlock) stations.get(index++)).getElement();
		}
		catch (IndexOutOfBoundsException e) {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Immutable");
	}

}
