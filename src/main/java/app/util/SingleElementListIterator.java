/*
 * List iterator over a SingletonList in which the cursor is 0 before the element and 1 after it,
 * starting where listIterator placed it. next succeeds only from 0 and previous only from 1, each
 * returning the owner's first element; add, set and remove go to the owner's rejectMutation.
 */
package app.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class SingleElementListIterator implements ListIterator {
    final SingletonList owner;
    final int startIndex;
    private int cursor;

    SingleElementListIterator(SingletonList singletonList, int i) {
        this.owner = singletonList;
        this.startIndex = i;
        this.cursor = i;
    }

    @Override
    public void add(Object obj) {
        this.owner.rejectMutation();
    }

    @Override
    public boolean hasNext() {
        return this.cursor < 1;
    }

    @Override
    public boolean hasPrevious() {
        return this.cursor > 0;
    }

    @Override
    public Object next() {
        if (this.cursor++ != 0) {
            throw new NoSuchElementException();
        }
        return this.owner.first();
    }

    @Override
    public int nextIndex() {
        return this.cursor;
    }

    @Override
    public Object previous() {
        // The pre-decrement means only a cursor of 1 reaches 0 and returns the element, e.g. at
        // cursor 1 previousIndex is 0, and after this call nextIndex is 0 and previousIndex -1.
        if (--this.cursor != 0) {
            throw new NoSuchElementException();
        }
        return this.owner.first();
    }

    @Override
    public int previousIndex() {
        return this.cursor - 1;
    }

    @Override
    public void remove() {
        this.owner.rejectMutation();
    }

    @Override
    public void set(Object obj) {
        this.owner.rejectMutation();
    }
}
