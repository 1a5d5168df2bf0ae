/*
 * Raw comparator that orders elements by their own compareTo; an element that is not Comparable
 * makes compare throw ClassCastException.
 */
package app.util;

import java.util.Comparator;

@SuppressWarnings({ "rawtypes", "unchecked" })
class NaturalOrderComparator implements Comparator {
    final SortedArraySet owner;
    
    NaturalOrderComparator(SortedArraySet owner) {
        super();
        this.owner = owner;
    }

    public int compare(Comparable a, Comparable b) {
        return a.compareTo(b);
    }

    @Override
    public int compare(Object a, Object b) {
        // Casts both arguments and forwards to the Comparable overload, which calls
        // a.compareTo(b).
        return compare((Comparable) a, (Comparable) b);
    }
}
