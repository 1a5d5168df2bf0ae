package app.control;

/**
 * The {@code SlotTable} is an abstract base class for message queues
 * organized by addresses. An embedded table associates addresses with
 * slots.
 * <p>
 * The slots are collected in an array of fixed maximum size. Slots
 * are identified by an {@code address} attribute, which serves
 * as the search key into the table. Messages are added to the slot
 * of their address, which is created on demand. Finally, the slot may
 * be removed ({@code remove()}).
 * <p>
 * In contrast to traditional collection classes like array lists
 * or hash tables, a slot table does not grow. Instead, if no more room
 * is available, the least recently updated slot is discarded.
 * 
 * @param <M> the frame type
 * @param <S> the slot type as fetched by {@link #slots}{@code [cursor]}
 */
public abstract class SlotTable <M extends Frame, S extends MessageBuffer<M>> implements MessageQueue<M> {

    // ----------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------

    /** The array containing the managed slots in sorted order, i.e.{@code slots[k].id < slots[k+1].id}
     *  The sort order permits binary search by id.
     */
    private final S[]     slots;

    /** The current end pointer to the {@link #slots} array. */
    private int     size;

    /** The last slot index used for processing, initially 0. */
    private int     cursor = 0;

    /**
     * When true, next wraps around and scans every slot once from the cursor. When false, it scans
     * to the table end, then resets the cursor to 0 and returns null.
     */
    private final boolean   circular;

    protected SlotTable(S[] slots, boolean circular) {
        this.slots = slots;
        size = 0;
        this.circular = circular;
    }

    // ----------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------

    /** Inserts the slot at the given index. If there is no unused slot,
     *  i.e. {@code size == slots.length}, the oldest slot is deleted
     *  first and hence a slot becomes available.
     *
     * @param ptr   the index where the slot is to be inserted
     * @param slot  the slot to insert
     * @return the index at which the slot has been stored
     */
    private int insertSlot(int ptr, S slot) {

        // A full table evicts the slot with the smallest lastUpdate. If that slot sits at ptr, the
        // new slot overwrites it in place. The new id lies between slots[ptr-1] and slots[ptr], so
        // the sort order holds.
        if (size == slots.length) {
            // We have to discard the oldest element
            int sptr = findMinSlot();
            if (sptr == ptr) {
                slots[ptr] = slot; // Inserted slot is oldest, replace without insertion
                return ptr;
            }
            removeSlot(sptr);
            // Removal shifts later entries left by one, so an insertion point behind the evicted
            // slot moves down. Example: ids [2,5,9] full, insert 7 at ptr 2, oldest at 0 gives
            // [5,9] and ptr 1.
            if (ptr > sptr)
                ptr --;
        }
        // Now we have size < slots.length
        for (int i = size; i > ptr; i--) {
            slots[i] = slots[i-1];
        }
        slots[ptr] = slot;
        size++;
        // The shift moved the cursor's slot one place right, so the cursor follows it.
        if (cursor > ptr)
            cursor ++;
        return ptr;
    }

    /** Finds the stalest (oldest) slot and returns its index such that
     *  the slot instance may be removed by {@link #removeSlot(int)}.
     *  @return the index of the {@link #slots} element with the lowest {@code lastUpdate} field,
     *          or {@code -1} if not slot exists.
     */
    private int findMinSlot() {
        // insertSlot calls this only when the table is full, so -1 never reaches removeSlot there.
        if (size == 0) return -1;
        int min = 0;
        long dt = slots[0].getLastUpdate();
        for (int i=1; i < size; i++) {
            long dti = slots[i].getLastUpdate();
            if (dti < dt) {
                dt = dti;
                min = i;
            }
        }
        return min;
    }

    /** Looks up a slot whose {@code id} field matches the parameter id.
     *
     * @param id the value of the id being searched
     * @return the index of the {@code S}lot object with the given id,
     *			or {@code -(index + 1)} if not found. Here {@code index}
     *          is the index of the first element with a {@code id} exceeding {@code id}
     */
    private int binarySearch(int id) {
        int low = 0;
        int high = size - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
            int mid = (low + high) >>> 1;
            int d = slots[mid].getId() - id;
            if (d < 0)
                low = mid + 1;
            else if (d > 0)
                high = mid - 1;
            else
                return mid; // id found
        }
        // Encodes the insertion point. On an empty table this returns -1, i.e. index 0. For ids
        // [3,8], searching 5 returns -2, i.e. index 1.
        return -(low + 1);  // id not found.
    }

    /** Removes the entry with the given {@code ix} index from the {@link #slots} array,
     *  and adjust the extents and the cursor.
     *  @param ix   the slot index to be removed
     */
    private void removeSlot(int ix) {
        for (int i = ix + 1; i < size; i++) {
            slots[i - 1] = slots[i];
        }
        // The freed end entry is nulled so the removed slot is not retained.
        slots[--size] = null;
        // A cursor behind the removed entry moves with its slot. A cursor left at the new end
        // wraps to 0. Example: size 3, cursor 2, remove 2 gives size 2, cursor 0.
        if (cursor > ix)
            cursor --;
        else if (cursor == size)
            cursor = 0;
    }

    // ----------------------------------------------------------------
    // Interface
    // ----------------------------------------------------------------
    
    /** Fetches the next pending message from the slot table, typically by
     *  round robin in order to avoid address starvation.
     *  The method takes care, that the next call continues at the slot
     *  following the slot of this message. That slot is {@code cursor}.
     *
     * @return  the next frame from the round robin cycle,
     *          or {@code null} when the cycle has run through
     *          with no message pending.
     */
    public final M  next() {
        if (size == 0)                  // Nothing in table
            return null;
        M frame;
        int ix = cursor;
        // Each slot yields at most one frame per call. The cursor then moves past that slot, so
        // busy addresses cannot starve others.
        if (circular) {
            S       cursed = slots[ix];
            while (true) {
                frame = cursed.next();  // If null, there is no more frame in this slot
                if (frame != null)
                    break;

                // We have to proceed to the subsequent slot.
                ix = (ix + 1) % size;
                // A full turn found nothing. The cursor stays where it was.
                if (ix == cursor)
                    return null;         // Back to the beginning. Nothing pending
                cursed = slots[ix];     // Fetch next slot to be processed
            }
            // Example: size 3, frame taken from slot 2, so the next call starts at slot 0.
            ix = (ix + 1) % size;

        } else {
            // After the last slot delivered, the cursor equals size. The next call then returns
            // null once, marking the end of a pass even if earlier slots hold frames.
            if (ix >= size) {
                // Reached the end of the table
                cursor = 0;         // Have to continue with first slot
                return null;        // Nothing pending
            }
            S       cursed = slots[ix];
            while (true) {
                frame = cursed.next();  // If null, there is no more frame in this slot
                if (frame != null)
                    break;

                // We have to proceed to the subsequent slot.
                ix ++;
                if (ix >= size) {
                    // Reached the end of the table
                    cursor = 0;         // Have to continue with first slot
                    return null;        // Nothing pending
                }
                cursed = slots[ix];     // Fetch next slot to be processed
            }
            ix ++;
        }
        // Setup cursor for next call
        cursor = ix;
        return frame;
    }

    public final void add(M frame) {
        int id = frame.getAddress();
        int ix = binarySearch(id);
        if (ix<0) {
            // The -ix-1 decodes binarySearch's result. Insertion may evict the oldest slot, so the
            // returned index is used rather than the decoded one.
            ix = insertSlot(-ix-1, createSlot(id));
        }
        slots[ix].put(frame);
    }
    
    public final boolean remove(int id) {
        int slotPtr = binarySearch(id);
        if (slotPtr < 0)
            return false;
        // Frames still pending in that slot are discarded with it.
        removeSlot(slotPtr);
        return true;
    }

    /** Creates a slot entry for a given {@code id} value. The id is
     *  assumed to be not existing in the slot table.
     *
     *  @param address the id to create the slot for
     *  @return an uninitialized slot object of this type
     */
    protected abstract S createSlot(int address);

    public final boolean isEmpty() { return size == 0; }

    /** Auxiliary method for logging purposes, 
     *  @return a string with the slots in the table
     */
    public String toString() {
        if (size == 0)
            return "No slots";
        // Capacity guesses about four characters per id plus the brackets.
        StringBuilder sb = new StringBuilder(size * 4 + 8);
        sb.append("Slots=[").append(slots[0].getId());
        for (int i=1; i < size; i++)
            sb.append(", ").
                append(slots[i].getId());
        return sb.append(']').toString();
    }
    
}
