package app.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.RandomAccess;

/**
 * Efficient implementation of <code>List</code>, <code>Queue</code> and <code>Stack</code>
 * interfaces using a backing array.
 * <p>
 * Elements are addresed from a head index. Prepending to the front of the list
 * is efficient, unless the head of the array is at position 0 (no space is available
 * at the front). In this case, it is more efficient to leave the elements
 * in place and reserve additional space at the tail side of the array.
 * <p>
 * Whenever the available space is exhausted, the size of the array is doubled
 * and the elements are placed either at the front of the new array, or changing
 * the head position, if prepending was the last operation.
 */
public final class DequeList<E> extends AbstractList<E>
    implements Queue<E>, Stack<E>, RandomAccess, Cloneable, Serializable {

  /** Array to be filled from the head. */
  private transient Object[] elements;
  /** Index of the head element. */
  private int head;
  /** Number of items currently in the list. */
  private int size;

  /**
   * Invariant kept by every method: the live elements occupy elements[head, head + size), every
   * other slot is null, and 0 <= head <= head + size <= elements.length. The given array is used
   * directly.
   */
  private DequeList(Object[] elements, int head, int size) {
    this.elements = elements;
    this.head = head;
    this.size = size;
  }

  /**
   * Backed by ListFactory.EMPTY_ARRAY; the first insertion replaces it with a new array of at
   * least 10 slots.
   */
  public static <T> DequeList<T> empty() {
    return new DequeList<>(ListFactory.EMPTY_ARRAY, 0, 0);
  }

  @SuppressWarnings("unchecked")
  public static <T> DequeList<T> withCapacity(int capacity) {
    if (capacity <= 0) {
      return DequeList.empty();
    }
    // Head starts at the array end, so early prepends need no shifting. The first append instead
    // moves head to 0 without copying, because the list is still empty.
    return new DequeList<>(new Object[capacity], capacity, 0);
  }

  @SuppressWarnings("unchecked")
  public static <T> DequeList<T> copyOf(Collection<? extends T> collection) {
    if (collection.isEmpty()) {
      return DequeList.empty();
    }
    Object[] elements = collection.toArray();
    int size = elements.length;
    // toArray may return a narrower runtime type such as String[]. Storing another element type
    // into that would throw ArrayStoreException, so it is re-copied.
    if (elements.getClass() != Object[].class) {
      elements = ArrayUtils.copyOfRange(elements, 0, size);
    }
    // The list starts full with head 0, so its first add grows the array.
    return new DequeList<T>(elements, 0, size);
  }

  @SuppressWarnings("unchecked")
  public static <T> DequeList<T> copyWithCapacity(Collection<? extends T> collection, int spare) {
    // withCapacity leaves head at the end and addAll then moves it to 0. The elements therefore
    // land at the front with spare free slots after them. A total of 0 or less starts from the
    // empty array.
    DequeList<T> list = withCapacity(collection.size() + spare);
    list.addAll(collection);
    return list;
  }

  /**
   * Requires a free slot at head + size. Elements from index onward move one slot right, e.g. head
   * 0, size 3, index 1: slots 1..2 move to 2..3.
   */
  private void insertUnchecked(int index, E element) {
    int start = head + index;
    int tail = size - index;
    if (tail > 0) {
      Object[] a = elements;
      System.arraycopy(a, start, a, start + 1, tail);
    }
    elements[start] = element;
    size++;
  }

  /** Inserting an element into the array. */
  private void insertAt(int index, E element, boolean tailSide) {
    if (tailSide) {
      reserveSpace(size + 1, true); // Ensure at least one slot at tail side
    } else if (head > 0 || (reserveSpace(size + 1, false) && head > 0)) {
      prependAt(index, element);
      return;
    }
    insertUnchecked(index, element);
  }

  /**
   * The size parameter is the number of incoming elements and shadows the field. At least that
   * many free slots must follow head + this.size, and the collection must iterate exactly that
   * many elements.
   */
  private void insertAllUnchecked(int index, Collection<? extends E> collection, int size) {
    int start = head + index;
    int tail = this.size - index;
    if (tail > 0) {
      Object[] a = elements;
      System.arraycopy(a, start, a, start + size, tail);
    }
    for (E e : collection) {
      elements[start++] = e;
    }
    this.size += size;
  }

  /** Inserting a collection into the array. */
  private void insertAllAt(int index, Collection<? extends E> collection, boolean tailSide) {
    int size = collection.size();
    // Either side needs room for all new elements at once; the head side prepends only when at
    // least size free slots precede head.
    if (tailSide) {
      // Preserve space at tail-side
      reserveSpace(this.size + size, true);
    } else {
      // Ensure we have enough space at head-side, by reserving space or shifting
      if (head >= size || (reserveSpace(this.size + size, false) && head >= size)) {
        prependAll(index, collection, size);
        return;
      }
    }
    // Reached on the tail side, or when reserveSpace found enough room after the tail already;
    // both leave that room.
    insertAllUnchecked(index, collection, size);
  }

  /**
   * Makes room for <code>count</code> elements, shifting the elements or growing the array.
   * <p>
   * Shifting a large array could be expensive, so the array grows when needed.
   * After growing the array, <code>this.elements</code> will point to the new array.
   *
   * @param count    required number of elements
   * @param tailSide if true, insert at tail-side, otherwise at head-side
   * @return true, if the elements were shifted or the capacity was increased
   */
  private boolean reserveSpace(int count, boolean tailSide) {
    // modCount is bumped even when nothing moves, so every insert counts as a structural change.
    modCount++;
    Object[] a = elements;
    int length = a.length;
    int head = this.head;
    // count is measured from head to the array end. If it already fits, nothing changes and false
    // is returned, whichever side was asked for.
    if (count <= length - head) {
      return false;
    }
    if (length == 0) {
      // Array is empty, if tail-side, keep head at the beginning
      int newSize = Math.max(count, 10);
      // At least 10 slots, e.g. count 1 gives 10 and count 25 gives 25.
      elements = new Object[newSize];
      // Head-side starts with head at the array end, so prepends fill backwards.
      this.head = tailSide ? 0 : newSize;
      return true;
    }
    int size = this.size;
    // Shifting is chosen over growing only when head > 0 and the whole count fits in the current
    // length.
    if (head != 0 && count <= length) {
      // Have space at the front, move from head to front
      if (tailSide) {
        this.head = 0;
        if (size > 0) {
          // Shift x y z to the start
          // a b c x y z a b c
          // x y z x y z a b c
          System.arraycopy(a, head, a, 0, size);
          // Slots from max(head, size) to head + size - 1 still hold old copies, e.g. head 2, size
          // 5 copies 2..6 to 0..4 and clears 5..6.
          int end = Math.max(head, size);
          // Clear the now dangling reference between this.head and size
          for (int i = head + size - 1; i >= end; i--) {
            elements[i] = null;
          }
        }
      } else {
        // Shift the existing values to the tail side (reverse safe when copying)
        this.head = a.length - size;
        // e.g. length 10, head 2, size 3: slots 2..4 move to 7..9 and 2..4 are then cleared;
        // arraycopy handles overlapping ranges.
        if (size > 0) {
          // Shift x y z to the end
          System.arraycopy(a, head, a, this.head, size);
        }
        // Clear the now dangling references between head and this.head
        for (int i = Math.min(head + size, this.head) - 1; i >= head; i--) {
          elements[i] = null;
        }
      }
    } else {
      // New array is larger
      int newSize = Math.max(length * 2, count);
      // At least doubling keeps repeated adds amortised constant, e.g. length 10 needing 11 grows
      // to 20, and needing 35 grows to 35.
      Object[] old = elements;
      elements = new Object[newSize];
      // The tail side puts the elements at 0. The head side puts them flush with the end, leaving
      // all new space before head. The old array is dropped, not cleared.
      this.head = tailSide ? 0 : elements.length - size;
      if (size > 0) {
        // Copy the elements to their new position
        System.arraycopy(old, head, elements, this.head, size);
      }
    }
    return true;
  }

  /**
   * Size is checked first, so the other list's iterator is advanced exactly otherSize times. Any
   * List with equal elements in the same order compares equal.
   */
  private boolean equalsList(List<?> other) {
    int otherSize = other.size();
    if (otherSize != size()) {
      return false;
    }
    Iterator<?> iterator = other.iterator();
    for (int i = 0; i < otherSize; i++) {
      if (!Comparisons.equalObjects(getUnchecked(i), iterator.next())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Requires head > 0. The first index elements move one slot left and the element goes into the
   * freed slot, e.g. head 4, index 2: slots 4..5 move to 3..4 and the element lands in 5.
   */
  private void prependAt(int index, E element) {
    // Shift the existing values to the head side
    if (index == 0) {
      elements[--head] = element;
    } else {
      System.arraycopy(elements, head, elements, head - 1, index);
      elements[--head + index] = element;
    }
    size++;
  }

  /**
   * Requires head >= size, the incoming count. The first index elements move size slots left and
   * the collection fills the gap, e.g. head 5, size 2, index 1: slot 5 moves to 3 and the new
   * elements go to 4 and 5.
   */
  private void prependAll(int index, Collection<? extends E> collection, int size) {
    int start = head - size;
    int newHead = start;
    if (index > 0) {
      // Shift the existing values to the head side
      System.arraycopy(elements, head, elements, newHead, index);
    }
    head = newHead;
    int pos = newHead + index;
    for (E e : collection) {
      elements[pos++] = e;
    }
    this.size += size;
  }

  private void checkNotEmpty() {
    if (size == 0) {
      throw new NoSuchElementException("Empty list");
    }
  }

  /**
   * Removes the element at location <code>index</code>.
   *
   * @param index [0, size)
   */
  private void removeAt(int index) {
    // Each branch moves the smaller side. Index 0 and the last index need no copying. Indexes past
    // the middle shift the tail left; the rest shift the front right and advance head.
    modCount++;
    if (index == 0) {
      elements[head++] = null;
    } else {
      int size = this.size;
      if (index == size - 1) {
        elements[head + index] = null;
        this.size = size - 1;
        return;
      } else if (isNearTail(index)) {
        int from = head + index;
        this.size--;
        // e.g. head 0, size 6, index 4: slot 5 moves to 4 and slot 5 is cleared.
        System.arraycopy(elements, from + 1, elements, from, this.size - index);
        elements[head + this.size] = null;
        return;
      } else {
        // e.g. head 0, size 6, index 2: slots 0..1 move to 1..2, slot 0 is cleared and head
        // becomes 1.
        System.arraycopy(elements, head, elements, head + 1, index);
      }
      elements[head++] = null;
    }
    size--;
  }

  private boolean isNearTail(int index) {
    // For size 10, indexes 6 to 10 count as near the tail and 0 to 5 do not; index 0 of an empty
    // list goes to the head side.
    return index > (size >>> 1);
  }

  private void checkIndex(int index) {
    int size = this.size;
    if (index >= size || index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }
  }

  /**
   * Returns the value at location <code>index</code> of the backing array.
   */
  @SuppressWarnings("unchecked")
  private E getAbsolute(int index) {
    // Takes an array position, not a list index; callers add head themselves.
    return (E) elements[index];
  }

  /**
   * Searches the specified <code>key</code> in a sorted array using the binary search algorithm.<br/>
   * The array must be sorted into ascending order according to
   * the <code>key</code>'s <code>compareTo</code> method, before making this call.
   * <p>
   * If it contains multiple elements with the specified value, there is no guarantee which one will be found.
   * <p>
   * If the key is not found, <code>-(insertion point) - 1</code> is returned, where <code>insertion point</code>
   * is the point at which the key would be inserted into the list:
   * the index of the first element greater than the key,
   * or <code>list.size()</code> if all elements in the list are less than the specified key.
   *
   * @param key       element to find
   * @param extractor Map function to convert one type of key into the expected key
   * @return index of the key, or -(insertion index)-1 if key could not be found
   */
  public <K extends Comparable<K>> int binarySearch(K key, KeyExtractor<K, ? super E> extractor) {
    @SuppressWarnings("unchecked")
    E[] items = (E[]) elements;
    // low and high are array positions, and results subtract head. e.g. head 3, size 4, key above
    // all: low ends at 7, giving -(7 - 3 + 1) = -5, which is -(4) - 1.
    int low = head;
    int high = size + low - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint correct even when low + high exceeds
      // Integer.MAX_VALUE.
      int middle = (low + high) >>> 1;
      // The extracted key must not be null, since compareTo is called on it.
      K middleKey = extractor.extract(items[middle]);
      int cmp = middleKey.compareTo(key);
      if (cmp < 0) {
        low = middle + 1;
      } else if (cmp > 0) {
        high = middle - 1;
      } else {
        return middle - head;
      }
    }
    // low >= head (insertion index)
    return -(low - head + 1);
  }

  /**
   * Same scheme as the key-extractor variant; the list must be sorted by this comparator.
   */
  public int binarySearch(E key, Comparator<? super E> comparator) {
    @SuppressWarnings("unchecked")
    E[] items = (E[]) elements;
    int low = head;
    int high = size + low - 1;
    while (low <= high) {
      int middle = (low + high) >>> 1;
      int cmp = comparator.compare(items[middle], key);
      if (cmp < 0) {
        low = middle + 1;
      } else if (cmp > 0) {
        high = middle - 1;
      } else {
        return middle - head;
      }
    }
    // low >= head (insertion index)
    return -(low - head + 1);
  }

  /**
   * Removes the object from this list, if it exists in the list.
   *
   * @param object object to be removed from the list
   * @return true, if successfully removed.
   */
  public boolean removeValue(Object object) {
    // Only the first match, as found by indexOf, is removed.
    int index = indexOf(object);
    if (index < 0) {
      return false;
    }
    removeAt(index);
    return true;
  }

  /**
   * Adds the <code>values</code> to the end of this list.
   *
   * @param values items to append to this list
   * @return true if this <code>collection</code> modified this list
   */
  public boolean appendAll(E... values) {
    int size = values.length;
    // An empty call returns false without touching modCount.
    if (size == 0) {
      return false;
    }
    // Afterwards head + this.size + size fits in the array, so the writes below stay in bounds.
    reserveSpace(this.size + size, true);
    int pos = head + this.size;
    for (E e : values) {
      elements[pos++] = e;
    }
    this.size += size;
    return true;
  }

  /**
   * Appends <code>element</code> to the list at position <code>index</code>.
   * <p>
   * Shifts the element currently at that position and any subsequent elements to the right.
   *
   * @param index   index at which the specified element is to be inserted
   * @param element element to be inserted
   * @throws IndexOutOfBoundsException if the index is out of range
   *                                   (<code>index &lt; 0 || index &gt; size()</code>)
   */
  @Override
  public void add(int index, E element) {
    // index == size is allowed and appends.
    if (index > size || index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }
    // The side is chosen so that fewer elements have to move.
    insertAt(index, element, isNearTail(index));
  }

  /**
   * Adds a value to this list.
   * <p>
   * Reserves space at the end using a doubling strategy if necessary.
   *
   * @param element element to be appended to this list
   * @return <tt>true</tt> (as specified by {@link Collection#add})
   */
  @Override
  public boolean add(E element) {
    // Guarantees head + size < elements.length before the write.
    reserveSpace(size + 1, true); // Ensure at least one slot at tail side
    elements[head + size++] = element;
    return true;
  }

  /**
   * Inserts all the <code>elements</code> into this list, at position <code>index</code>.
   * <p>
   * Shifts the element currently at that position and any subsequent elements to the right.
   *
   * @param index   index at which to insert the first element from the specified collection
   * @param elements elements to be inserted into this list
   * @throws IndexOutOfBoundsException if the index is out of range
   *                                   (<code>index &lt; 0 || index &gt; size()</code>)
   * @return true if this <code>collection</code> modified this list
   */
  @Override
  public boolean addAll(int index, Collection<? extends E> elements) {
    if (index > size || index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }
    // Empty input returns early, leaving modCount unchanged.
    if (elements.isEmpty()) {
      return false;
    }
    insertAllAt(index, elements, isNearTail(index));
    return true;
  }

  /**
   * Appends all of the specified values to the end of this list, using the iterator's
   * order of the collection.
   * <p>
   * Initially, capacity is increased if required at the tail-end of the list.
   *
   * @param collection <code>Collection</code> containing elements to be added to this list
   * @return true if this <code>collection</code> modified this list
   */
  @Override
  public boolean addAll(Collection<? extends E> collection) {
    if (collection.isEmpty()) {
      // No elements to add
      return false;
    }
    // Space is reserved from size() alone, so the collection's iterator must yield exactly that
    // many elements.
    int size = collection.size();
    reserveSpace(this.size + size, true);
    // At this point we have enough capacity for all
    int pos = head + this.size;
    for (E e : collection) {
      elements[pos++] = e;
    }
    this.size += size;
    return true;
  }

  /**
   * Inserts the specified value at the front of this list.
   *
   * @param element the element to insert
   */
  public void addFirst(E element) {
    // Always the head side, so repeated calls only decrement head until it reaches 0.
    insertAt(0, element, false); // Ensure at least one slot at head side
  }

  public void addLast(E element) {
    add(element);
  }

  public void shuffle() {
    int size = this.size;
    if (size > 1) {
      ArrayUtils.shuffleRange(elements, head, size);
    }
  }

  /**
   * Ensures there is room for <code>size</code> elements from the head to the end of the array.
   *
   * @param size the number of elements to reserve
   */
  public void reserveHead(int size) {
    if (size < 0) {
      throw new IllegalArgumentException("Size=" + size);
    }
    // Measured from head like any tail-side reservation. This may move the elements to index 0 or
    // grow the array; nothing moves while enough room remains.
    reserveSpace(size, true);
  }

  @SuppressWarnings("unchecked")
  E getUnchecked(int index) {
    // No bounds check; index must be in [0, size).
    return (E) elements[head + index];
  }

  public Iterator<E> reverseIterator() {
    if (size == 0) {
      return Collections.emptyIterator();
    }
    return new ReverseIterator(this);
  }

  /**
   * Removes all elements from this list.
   * <p>
   * All of the elements in this list will be eligible for GC.
   * <p>
   * The capacity of this <code>List</code> will remain unchanged.
   */
  @Override
  public void clear() {
    // head stays where it was, so free space on both sides is kept for later inserts.
    modCount++;
    int size = this.size;
    if (size == 0) {
      return;
    }
    for (int i = 0; i < size; i++) {
      elements[head + i] = null;
    }
    this.size = 0;
  }

  /**
   * Creates a copy of this list with its own copy of the elements.
   */
  @SuppressWarnings("unchecked")
  @Override
  public DequeList<E> clone() {
    try {
      DequeList<E> cloned = (DequeList<E>) super.clone();
      // Clone the array, so changes are going to be independent
      cloned.elements = toArray();
      cloned.head = 0;
      cloned.modCount = 0; // Reset
      return cloned;
    } catch (CloneNotSupportedException e) {
      // Unreachable, since this class implements Cloneable.
      throw new InternalError();
    }
  }

  /**
   * Checks if the given <code>target</code> element is present in this list.
   * <p>
   * More formally, returns <code>true</code> if and only if this list contains at
   * least one element <code>e</code> such that
   * <code>(target==null ? e==null : target.equals(e))</code>.
   *
   * @param target item to check for inclusion
   * @return <code>true</code> if <code>target</code> is found
   */
  @Override
  public boolean contains(Object target) {
    return indexOf(target) >= 0;
  }

  @SuppressWarnings("unchecked")
  public void sortNatural() {
    int size = this.size;
    if (size > 1) {
      int head = this.head;
      // Elements must be mutually Comparable, otherwise Arrays.sort throws ClassCastException.
      Arrays.sort(elements, head, size + head);
    }
  }

  /**
   * Replaces the array by an empty one of length <code>maxSize</code>
   * if the list is <em>empty</em> and the array is larger.
   *
   * @param maxSize maximum number of elements possible
   */
  public void shrinkCapacity(int maxSize) {
    // Only an empty list is resized. maxSize must not be negative; 0 leaves a zero-length array
    // that the next insert replaces with at least 10 slots.
    if ((size == 0) && (elements.length > maxSize)) {
      modCount++;
      elements = new Object[maxSize];
      head = 0;
    }
  }

  /**
   * Retrieves the head element of this <code>Queue</code>.
   *
   * @return the head item of this list
   * @throws NoSuchElementException if this list is empty
   */
  @Override
  public E element() {
    // Unlike peek, an empty list throws.
    checkNotEmpty();
    return getUnchecked(0);
  }

  /**
   * Compares the specified object to this list for equality.
   * <p>
   * Returns <tt>true</tt> if and only if both lists contain the same elements in the same order.
   *
   * @param obj object to be compared for equality with this list
   * @return <tt>true</tt> if the specified object is equal to this list
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof List<?>) {
      return equalsList((List<?>) obj);
    }
    return false;
  }

  /**
   * Returns the element located at <code>index</code> in this list.
   * <p>
   * The offset used internally in the array is translated automatically.
   *
   * @param index the index of the element in this <code>List</code>
   * @return element located at <code>index</code> in this <code>List</code>
   * @throws IndexOutOfBoundsException if an invalid index is passed ({@code index < 0 || index >= size()})
   */
  @Override
  public E get(int index) {
    checkIndex(index);
    return getUnchecked(index);
  }

  public E getFirst() {
    checkNotEmpty();
    return getUnchecked(0);
  }

  public E getLast() {
    checkNotEmpty();
    return getUnchecked(size - 1);
  }

  @Override
  public int hashCode() {
    int size = size();
    int result = 1;
    for (int i = 0; i < size; i++) {
      E e = getUnchecked(i);
      // Same formula as List.hashCode, e.g. Integers [1, 2] give (31 * 1 + 1) * 31 + 2 = 994, so
      // equal Lists of other types hash alike.
      result = 31 * result + (e == null ? 0 : e.hashCode());
    }
    return result;
  }

  /**
   * Returns the index of the <code>element</code> in this list.
   * <p>
   * If this list does not contain the element, return <code>-1</code>.
   *
   * @return index of object, if found from start of list; -1 if the element is not found
   */
  @Override
  public int indexOf(Object element) {
    return ArrayUtils.indexOf(elements, head, size, element);
  }

  /**
   * Returns <tt>true</tt> if this list contains no elements.
   *
   * @return <tt>true</tt> if this list contains no elements
   */
  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Returns an <code>Iterator</code> over the elements in this list in proper sequence.
   *
   * @return <code>Iterator</code> over elements in this list in proper sequence
   */
  @Override
  public Iterator<E> iterator() {
    if (size == 0) {
      return Collections.emptyIterator();
    }
    return new ForwardIterator(this);
  }

  /**
   * Returns the last index of the <code>target</code> in this list.
   * <p>
   * If this list does not contain <code>target</code>, return <code>-1</code>
   *
   * @param target the element to be found in the list
   * @return the last index for <code>target</code>, if found; -1 if the <code>target</code> is not found
   */
  @Override
  public int lastIndexOf(Object target) {
    return ArrayUtils.lastIndexOf(elements, head, size, target);
  }

  /**
   * Inserts the specified value to the end of this <code>Queue</code>.
   * <p>
   * Returns <code>true</code> if the value was added;
   * will always return <code>true</code>.
   *
   * @param obj object to add this queue
   * @return <code>true</code>, if this queue changed as a result of the call
   */
  @Override
  public boolean offer(E obj) {
    return add(obj);
  }

  /**
   * Retrieves the head element of this <code>Queue</code>, or <code>null</code>
   * if this list is empty.
   *
   * @return head element of this <code>Queue</code>, or
   * <code>null</code> if this list is empty
   */
  @Override
  public E peek() {
    // A stored null cannot be told apart from an empty list here; the same holds for poll.
    return (size == 0) ? null : getUnchecked(0);
  }

  /**
   * Retrieves the head element of this <code>Queue</code>, and removes it
   * from this <code>Queue</code> if it exists.
   *
   * @return the head element, or <code>null</code> if this list is empty
   */
  @Override
  public E poll() {
    return (size == 0) ? null : removeFirst();
  }

  /**
   * Retrieves the top element of this <code>Stack</code>, and removes it
   * from this <code>stack</code>.
   *
   * @return the top element
   * @throws NoSuchElementException if this list is empty
   */
  @Override
  public E pop() {
    // The stack top is index 0, matching push, so pop and poll take the same element.
    return removeFirst();
  }

  /**
   * Adds the <code>value</code> to the top of this <code>Stack</code>.
   *
   * @param value item to be added
   */
  @Override
  public void push(E value) {
    insertAt(0, value, false); // Ensure at least one slot at head side
  }

  /**
   * Retrieves the head element of this <code>Queue</code>, and removes it
   * from the <code>Queue</code> if it exists.
   *
   * @return head element
   * @throws NoSuchElementException if this list is empty
   */
  @Override
  public E remove() {
    return removeFirst();
  }

  /**
   * Removes and returns the element located at <code>index</code> in this list.
   * <p>
   * Elements with greater index are decremented
   * (i.e. item at <code>index + 1</code> will have index after this call <code>index</code>).
   *
   * @param index the index of the object to remove
   * @return the removed object
   * @throws IndexOutOfBoundsException if an invalid index is passed ({@code index < 0 || index >= size()})
   */
  @Override
  public E remove(int index) {
    checkIndex(index);
    // Read before removeAt, which clears the slot.
    E result = getUnchecked(index);
    removeAt(index);
    return result;
  }

  /**
   * Removes the first occurrence in this List of <code>object</code> with a type-safe check.
   * All elements in that are after the removed object are shifted by 1.
   *
   * @param object item to remove from this <code>List</code>
   * @return <code>true</code>, when <code>object</code> was removed from this <code>List</code>
   */
  @Override
  public boolean remove(Object object) {
    return removeValue(object);
  }

  /**
   * Retrieves and removes the first element in the list.
   *
   * @return the first item in the list
   * @throws NoSuchElementException when removing from an empty list
   */
  public E removeFirst() {
    checkNotEmpty();
    E result = getUnchecked(0);
    modCount++;
    // Constant time: only head advances, and the freed slot becomes room for later prepends.
    elements[head++] = null;
    size--;
    return result;
  }

  /**
   * Removes the last element of this <code>DequeList</code>.
   *
   * @return the last element or an exception being thrown if the list is empty.
   * @throws NoSuchElementException when removing from an empty list
   */
  public E removeLast() {
    checkNotEmpty();
    int position = head + size - 1;
    E result = getAbsolute(position);
    modCount++;
    elements[position] = null;
    size--;
    return result;
  }

  /**
   * Removes the elements, from index <code>fromIndex</code> inclusive to index <code>toIndex</code>, exclusive.
   * <p>
   * After removal, indexing for the elements of the list may change.
   *
   * @param fromIndex index of first element to be removed (inclusive)
   * @param toIndex   index after last element to be removed (exclusive)
   */
  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    // Indexes are used as given, and the tail always moves left to close the gap. e.g. head 2,
    // size 6, range [1, 3): slots 5..7 move to 3..5 and 6..7 are cleared.
    modCount++;
    int size = toIndex - fromIndex;
    if (size == 0) {
      return;
    }
    int h = head;
    int tail = this.size - toIndex;
    if (tail > 0) {
      Object[] a = elements;
      System.arraycopy(a, toIndex + h, a, h + fromIndex, tail);
    }
    int newTail = h + fromIndex + tail;
    for (int i = 0; i < size; ++i) {
      elements[newTail + i] = null;
    }
    this.size -= size;
  }

  /**
   * Replaces the value at location <code>index</code>.
   *
   * @param index   the index of the value to replace
   * @param element the value to add
   * @return existing object at index
   * @throws IndexOutOfBoundsException if an invalid index was passed ({@code index < 0 || index >= size()})
   */
  @Override
  public E set(int index, E element) {
    checkIndex(index);
    // Replacing in place is not a structural change, so modCount is untouched.
    index += head;
    E old = getAbsolute(index);
    elements[index] = element;
    return old;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Methods required implementing List<E> and Queue<E> interfaces

  /**
   * Returns the size of this list in elements.
   *
   * @return number of elements in this list
   */
  @Override
  public int size() {
    return size;
  }

  /**
   * Sorts elements <code>[head, head + size)</code> using the given comparator.
   *
   * @param comparator comparator used for sorting
   */
  @SuppressWarnings("unchecked")
  @Override
  public void sort(Comparator<? super E> comparator) {
    int size = this.size;
    if (size > 1) {
      E[] a = (E[]) elements;
      int head = this.head;
      Arrays.sort(a, head, head + size, comparator);
    }
  }

  /**
   * Returns an <code>Object[]</code> containing all the elements in this list.
   *
   * @return Object array containing the list elements
   */
  @Override
  public Object[] toArray() {
    return ArrayUtils.copyOfRange(this.elements, this.head, this.size);
  }

  /**
   * Returns an array of the specified type containing all elements in this list.
   *
   * @return array of with the specified array type
   * @throws ArrayStoreException if the runtime type of <code>array</code>
   *                             is not a super type of every element in this list
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] toArray(T[] array) {
    // The given array is reused only if its length equals size exactly. Longer or shorter ones are
    // replaced by a new array of the same component type.
    if (array.length != size) {
      array = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
    }
    // Throws ArrayStoreException if an element does not fit the component type.
    System.arraycopy(elements, head, array, 0, size);
    return array;
  }

  /**
   * Returns the string representation of this <code>List</code> in a human-readable form.
   * <p>
   * For use in debugging.
   *
   * @return string representation
   */
  @Override
  public String toString() {
    int size = this.size;
    if (size == 0) {
      return "[]";
    }
    StringBuilder builder = new StringBuilder(8 + size * 8); // Header plus 8 chars per item
    builder.append('[');
    for (int i = 0; i < size; i++) {
      Object element = getUnchecked(i);
      if (i > 0) {
        builder.append(", ");
      }
      // Prevents endless recursion when the list contains itself.
      if (element == this) {
        element = "(this list)";
      }
      builder.append(element);
    }
    return builder.append(']').toString();
  }
}
