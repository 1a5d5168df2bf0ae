package app.flow.path;

import app.railway.control.DirectedElement;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the owner's block exactly once. The first next moves index from 0 to 1, after which
 * hasNext is false and further next calls throw NoSuchElementException. remove is always rejected.
 */
class SingleBlockIterator implements Iterator<DirectedElement> {

    final SingleBlock owner;
    private int index;

    SingleBlockIterator(SingleBlock item) {
        super();
        this.owner = item;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < 1;
    }

    @Override
    public DirectedElement next() {
        if (index++ == 0) return owner.getBlock();
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Immutable");
    }

}
