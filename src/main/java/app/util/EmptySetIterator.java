/*
 * Iterator for the empty set that reports no elements, throws NoSuchElementException from next,
 * and hands remove to its owning set's throwUnsupported.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class EmptySetIterator implements Iterator
{

    final EmptySet owner;

    EmptySetIterator(EmptySet owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public Object next()
    {
        throw new NoSuchElementException("Empty immutable set");
    }

    @Override
    public void remove()
    {
        this.owner.throwUnsupported();
    }
}
