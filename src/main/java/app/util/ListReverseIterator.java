/*
 * Walks an ImmutableList from its last element to its first: index starts at the size and is
 * decremented before each get, so a list of three yields indices 2, 1, 0.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

@SuppressWarnings({ "rawtypes", "unchecked" })
class ListReverseIterator implements Iterator {
    final ImmutableList list;
    private int index;
    
    ListReverseIterator(ImmutableList list) {
        this.list = list;
        // The size is read once here, after which hasNext only checks that index is above 0.
        this.index = list.size();
    }
    
    public boolean hasNext() {
        return this.index > 0;
    }

    public Object next() {
        try {
            return this.list.get(--this.index);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        this.list.rejectMutation();
    }
}
