/*
 * Bidirectional ListIterator over an ImmutableList that reads by index through list.get, turns
 * out-of-range access into NoSuchElementException, and sends add, remove and set to the list's
 * rejectMutation.
 */
package app.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

@SuppressWarnings({ "rawtypes", "unchecked" })
class ListCursor implements ListIterator {
    final ImmutableList list;
    // The starting position, kept unchanged while cursor moves.
    final int start;
    // Index of the element that next returns; previous returns the one at cursor - 1.
    private int cursor;
    
    ListCursor(ImmutableList list, int cursor) {
        this.list = list;
        this.start = cursor;
        this.cursor = cursor;
    }
    
    public void add(Object arg0) {
        this.list.rejectMutation();
    }

    public boolean hasNext() {
        return this.cursor < this.list.size();
    }

    public boolean hasPrevious() {
        return this.cursor > 0;
    }

    public Object next() {
        try {
            // Post-increment: next at position 0 returns element 0 and leaves cursor at 1.
            return this.list.get(this.cursor++);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public int nextIndex() {
        return this.cursor;
    }

    public Object previous() {
        try {
            // Pre-decrement: previous from cursor 3 returns element 2 and leaves cursor at 2, so
            // nextIndex then returns 2.
            return this.list.get(--this.cursor);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public int previousIndex() {
        // Gives -1 at the start of the list, as ListIterator requires.
        return this.cursor - 1;
    }

    public void remove() {
        this.list.rejectMutation();
    }

    public void set(Object arg0) {
        this.list.rejectMutation();
    }
}
