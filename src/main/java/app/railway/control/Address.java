/*
 * An immutable singly linked list of int values, built from the front with prepend or from an
 * array, whose list queries recurse over next. One-element lists for values 1 to 99 come from a
 * shared cache filled in the static block, so short addresses are reused rather than allocated.
 * NONE is the null reference and marks the end of a chain. Equality compares values link by link,
 * while the hash uses only the head value.
 */
package app.railway.control;

import app.util.Comparisons;
import java.io.Serializable;

public final class Address implements Serializable {
    /**
     * Index i holds the one-element address for value i, and index 0 holds NONE.
     */
    private static final Address[] CACHE = new Address[100];

    public static final Address NONE = null;

    private final int value;
    private final Address next;


    public static Address prepend(int value, Address next) {
        // A null tail means a one-element list, so the cached instance is used when the value
        // allows it.
        if (next == null) return single(value);
        return new Address(value, next);
    }

    /**
     * Builds from the last used element backward so each new node becomes the head. For example,
     * values {3,0,5} with size 3 give 3 -> 5: the zero is dropped by the positive check, but the
     * last element is kept whatever its value.
     */
    public static Address fromArray(int[] values, int size) {
        if (size <= 0) return NONE;
        Address result = single(values[size - 1]);
        for (int i = size - 1; i > 0; ) {
            int toAdd = values[--i];
            if (toAdd > 0) result = new Address(toAdd, result);
        }
        return result;
    }

    public static Address single(int value) {
        if (value < CACHE.length) return CACHE[value];
        return new Address(value, NONE);
    }

    private Address(int value, Address next) {
        this.value = value;
        this.next = next;
    }

    public int getValue() {
        return value;
    }

    public String describe(String prefix, String separator) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        appendTo(sb, separator, ValueFormatter.DEFAULT);
        return sb.toString();
    }

    public void appendTo(StringBuilder sb, String separator, ValueFormatter formatter) {
        formatter.append(sb, value);
        // A separator goes before each following element, so 3 -> 5 with ", " gives "3, 5".
        for (Address address = getNext(); address != null; address = address.getNext()) {
            sb.append(separator);
            formatter.append(sb, address.getValue());
        }
    }

    public boolean contains(int element) {
        if (value == element) return true;
        return next == NONE ? false : next.contains(element);
    }

    public boolean equalsAddress(Address other) {
        // Comparisons.equalObjects carries the comparison down both chains through equals, so two
        // lists match only when every value and the length agree.
        return value == other.value && Comparisons.equalObjects(next, other.next);
    }

    public int size() {
        return next == NONE ? 1 : (1 + next.size());
    }

    /**
     * Each level of the recursion adds one to the tail's index, so 7 in 3 -> 5 -> 7 gives 2, and
     * -1 passes up unchanged.
     */
    public int indexOf(int element) {
        if (value == element) return 0;
        if (next == NONE) return -1;
        int newIndex = next.indexOf(element);
        if (newIndex < 0) return -1;
        return ++newIndex;
    }

    public Address getNext() {
        return next;
    }

    public boolean isLast() {
        return next == NONE;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (Address.class != obj.getClass()) return false;
        Address other = (Address) obj;
        return equalsAddress(other);
    }

    public int hashCode() {
        // Only the head value is hashed, so lists that share a head collide.
        return value;
    }

    public String toString() {
        return describe("Address=", ", ");
    }

    static {
        // Static initializers run in text order, so this runs after CACHE is created.
        CACHE[0] = NONE;
        for (int i = 1; i < CACHE.length; ++i) {
            CACHE[i] = new Address(i, NONE);
        }
    }
}
