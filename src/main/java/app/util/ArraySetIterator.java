/*
 * Walks an ArraySet by index from zero through its get method, turning the out-of-range failure
 * past the end into the NoSuchElementException that the Iterator contract expects.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ArraySetIterator implements Iterator
{

    final ArraySet set;

    private int index;

    ArraySetIterator(ArraySet set)
    {
        this.set = set;
        this.index = 0;
    }

    @Override
    public boolean hasNext()
    {
        return this.index < this.set.size();
    }

    @Override
    public Object next()
    {
        try
        {
            return this.set.get(this.index++);
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove()
    {
        this.set.throwUnsupported();
    }
}
