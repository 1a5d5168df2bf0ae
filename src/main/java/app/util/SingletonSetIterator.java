/*
 * Iterator over a SingletonSet: position counts calls to next, so the first call returns
 * getFirst() and any later one throws NoSuchElementException. remove goes to throwUnsupported,
 * which always throws UnsupportedOperationException.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingletonSetIterator implements Iterator {
    final SingletonSet owner;
    private int position;

    SingletonSetIterator(SingletonSet singletonSet) {
        this.owner = singletonSet;
        this.position = 0;
    }

    @Override
    public boolean hasNext() {
        return this.position < 1;
    }

    @Override
    public Object next() {
        if (this.position++ != 0) {
            throw new NoSuchElementException();
        }
        return this.owner.getFirst();
    }

    @Override
    public void remove() {
        this.owner.throwUnsupported();
    }
}
