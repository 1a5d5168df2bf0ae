/*
 * Forward-only iterator over an ImmutableList by index from 0; hasNext reads the size on each
 * call, and remove goes to the list's rejectMutation.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

@SuppressWarnings({ "rawtypes", "unchecked" })
class ListForwardIterator implements Iterator {
    final ImmutableList list;
    private int index;
    
    ListForwardIterator(ImmutableList list) {
        this.list = list;
        this.index = 0;
    }
    
    public boolean hasNext() {
        return this.index < this.list.size();
    }

    public Object next() {
        try {
            // Reading past the end surfaces as NoSuchElementException, as the Iterator contract
            // requires.
            return this.list.get(this.index++);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        this.list.rejectMutation();
    }
}
