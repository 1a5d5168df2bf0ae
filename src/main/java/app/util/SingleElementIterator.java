/*
 * Iterator over a SingletonList's one element: position counts calls to next, so the first call
 * returns the element and any later one throws NoSuchElementException, while remove is handed to
 * the owner's rejectMutation.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleElementIterator implements Iterator {
    final SingletonList owner;
    private int position;

    SingleElementIterator(SingletonList singletonList) {
        this.owner = singletonList;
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
        return this.owner.first();
    }

    @Override
    public void remove() {
        this.owner.rejectMutation();
    }
}
