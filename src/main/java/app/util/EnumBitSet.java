/*
 * Immutable set of NamedValue constants held as a 32-bit mask, where each value's code selects one
 * bit. Membership, equality, hashing and emptiness read the mask directly, while iteration, size
 * and toArray go through a set that is built lazily from the element type's constants in
 * declaration order and then cached. with, without and intersect either return this when the mask
 * would not change or build a new instance through the private copy constructor, which shares the
 * type and the cached constants.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class EnumBitSet<E extends NamedValue<E>> extends ImmutableCollection2<E> implements Set<E> {

    /**
     * Bit i set means that a value whose code maps to bit i is a member; equals and hashCode
     * depend on this alone.
     */
    private final int mask;
    /**
     * Built on first use by getBackingSet; volatile so other threads see a fully built set, and a
     * race only builds an equal set more than once.
     */
    private volatile ImmutableSet<E> cache;
    private final Class<E> enumType;
    /**
     * Result of getEnumConstants, fetched lazily and passed on to derived sets so they skip the
     * reflective lookup.
     */
    private transient volatile E[] enumConstants;
    
    /**
     * Derives a set with another mask from an existing one; the backing-set cache starts empty
     * because it depends on the mask.
     */
    private EnumBitSet(int mask, EnumBitSet<E> other) {
        super();
        this.mask = mask;
        this.enumType = other.enumType;
        this.enumConstants = other.enumConstants;
    }
    
    private EnumBitSet(int mask, Class<E> enumType) {
        super();
        this.mask = mask;
        this.enumType = enumType;
    }
    
    /**
     * Codes 0..31 give bit code, codes -31..-1 give bit code+32 (so -1 gives bit 31, -2 bit 30),
     * and any other code gives 0, which no set can contain.
     */
    public static int maskOf(NamedValue<?> value) {
        int code = value.getValue();
        return code < 0 && code > -32 ? 1 << (code + 32) : code >= 0 && code < 32 ? 1 << code : 0;
    }

    /**
     * Ors the bits of all elements together; a null iterable yields 0.
     */
    private static <V extends NamedValue<V>> int maskOf(Iterable<V> elements) {
        int mask = 0;
        if (elements != null) {
            for (V element : elements) {
                mask |= EnumBitSet.maskOf(element);
            }
        }
        return mask;
    }

    /**
     * A null varargs array yields 0, so of(e1, (T[]) null) holds just e1.
     */
    private static <T extends NamedValue<T>> int maskOf(T... elements) {
        int mask = 0;
        if (elements != null) {
            for (T element : elements) {
                mask |= EnumBitSet.maskOf(element);
            }
        }
        return mask;
    }

    /**
     * The mask is stored as given, with no check against the codes of the type's constants.
     */
    public static <T extends NamedValue<T>> EnumBitSet<T> fromMask(int mask, Class<T> type) {
        return new EnumBitSet<T>(mask, type);
    }

    public static <T extends NamedValue<T>> EnumBitSet<T> of(T e1, T e2) {
        int a = EnumBitSet.maskOf(e1);
        int b = EnumBitSet.maskOf(e2);
        // The element type is taken from e1's runtime class, so e1 must not be null.
        Class<T> type = EnumBitSet.declaringClass(e1);
        return EnumBitSet.fromMask(a | b, type);
    }

    public static <T extends NamedValue<T>> EnumBitSet<T> of(T e1, T... rest) {
        int a = EnumBitSet.maskOf(e1);
        int b = EnumBitSet.maskOf(rest);
        Class<T> type = EnumBitSet.declaringClass(e1);
        return EnumBitSet.fromMask(a | b, type);
    }

    public static <T extends NamedValue<T>> EnumBitSet<T> noneOf(Class<T> elementType) {
        return EnumBitSet.fromMask(0, elementType);
    }

    public static <T extends NamedValue<T>> EnumBitSet<T> of(T element) {
        int mask = EnumBitSet.maskOf(element);
        Class<T> elementType = EnumBitSet.declaringClass(element);
        return EnumBitSet.fromMask(mask, elementType);
    }

    /**
     * Lazy: the first iterator, size or toArray call fills the cache, and later calls reuse it.
     */
    private ImmutableSet<E> getBackingSet() {
        if (this.cache == null) {
            this.cache = this.computeSet();
        }
        return this.cache;
    }
    
    /**
     * Two passes over the constants, one to count members and one to fill an array of that size;
     * zero or one member use the empty and singleton sets. Example: constants with codes 0, 1, 2
     * and mask 0b101 give the constants with codes 0 and 2, in declaration order.
     */
    private ImmutableSet<E> computeSet() {
        E[] elements = this.getConstants();
        int count = 0;
        for (E element : elements) {
            if (this.hasElement(element)) {
                count++;
            }
        }
        if (count == 0) {
            return ImmutableSet.empty();
        }
        if (count == 1) {
            for (E element : elements) {
                if (this.hasElement(element)) {
                    return ImmutableSet.of(element);
                }
            }
        }
        Object[] values = new Object[count];
        for (int i = 0, j = 0; i < elements.length; i++) {
            E constant = elements[i];
            if (this.hasElement(constant)) {
                values[j++] = constant;
            }
        }
        return new ArraySet<>(values);
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends NamedValue<T>> Class<T> declaringClass(T e) {
        return (Class<T>) e.getClass();
    }

    /**
     * Keeps only the bits that set also has; e.g. mask 0b110 intersected with a collection holding
     * code 1 gives 0b010 as a new set, while an unchanged mask returns this.
     */
    public EnumBitSet<E> intersect(Collection<E> set) {
        int mask = EnumBitSet.maskOf(set);
        mask = this.mask & mask;
        return mask == this.mask ? this : new EnumBitSet<>(mask, this);
    }

    /**
     * Returns this when both bits are already set; otherwise, e.g. mask 0b001 with codes 1 and 2
     * gives a new set with mask 0b111.
     */
    public EnumBitSet<E> with(E e1, E e2) {
        int mask = EnumBitSet.maskOf(e1) | EnumBitSet.maskOf(e2);
        if ((this.mask & mask) == mask) {
            return this;
        }
        mask = this.mask | mask;
        return new EnumBitSet<E>(mask, this);
    }

    /**
     * Each value maps to at most one bit, so a non-zero overlap means that value's bit is in the
     * set; a value with an out-of-range code never matches.
     */
    public final boolean hasElement(NamedValue<E> element) {
        return (EnumBitSet.maskOf(element) & this.mask) != 0;
    }

    /**
     * Lazy fetch; a race only repeats the reflective call.
     */
    E[] getConstants() {
        if (this.enumConstants == null) {
            this.enumConstants = this.enumType.getEnumConstants();
        }
        return this.enumConstants;
    }

    public int getMask() {
        return this.mask;
    }

    @Override
    public boolean contains(Object o) {
        // Any NamedValue whose bit is set passes, because only the code is compared, not the
        // element type.
        return o instanceof NamedValue && this.hasElement((NamedValue<E>) o);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection returns true.
        for (Object element : collection) {
            if (!this.contains(element)) {
                return false;
            }
        }
        return true;
    }

    public EnumBitSet<E> with(E e) {
        int mask = EnumBitSet.maskOf(e);
        if ((this.mask & mask) == mask) {
            return this;
        }
        mask = this.mask | mask;
        return new EnumBitSet<E>(mask, this);
    }

    /**
     * Returns this when e's bit is already clear; otherwise the new mask has that bit removed.
     */
    public EnumBitSet<E> without(E e) {
        int mask = EnumBitSet.maskOf(e);
        if ((this.mask & ~mask) == this.mask) {
            return this;
        }
        mask = this.mask & ~mask;
        return new EnumBitSet<E>(mask, this);
    }

    /**
     * Only the masks are compared, so sets of different element types with equal masks are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj == null) {
                return false;
            }
            if (EnumBitSet.class != obj.getClass()) {
                return false;
            }
            EnumBitSet<?> other = (EnumBitSet<?>) obj;
            if (this.mask != other.mask) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Using the mask keeps hashCode consistent with the mask-only equals.
        return this.mask;
    }

    @Override
    public boolean isEmpty() {
        // Reads the mask rather than the backing set, so no set is built.
        return this.mask == 0;
    }

    @Override
    public Iterator<E> iterator() {
        return this.getBackingSet().iterator();
    }

    @Override
    public int size() {
        return this.getBackingSet().size();
    }

    @Override
    public Object[] toArray() {
        return this.getBackingSet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return this.getBackingSet().toArray(a);
    }

    @Override
    public String toString() {
        // Prints all 32 bits, highest first; e.g. mask 5 gives "Mask=" followed by 29 zeros and
        // 101.
        return TextFormatter.toBinary(this.mask, 32, "Mask=");
    }

}
