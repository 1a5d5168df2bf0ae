/*
 * Immutable, ordered set of PositionOffset values for feedback sensors. The factories map no
 * offsets to EMPTY and a lone OTHER_OFFSET to the shared NONE_OFFSET, and wrap anything else in a
 * new instance. findByType picks the offset for a feedback type, normalized derives an instance
 * with every offset reversed, and equality compares the offsets in order.
 */
package app.railway.control;

import java.util.Arrays;
import java.util.List;

public final class FeedbackOffsets {
    /** Offsets of no sensors */
    public static final FeedbackOffsets EMPTY = new FeedbackOffsets();

    public static final FeedbackOffsets NONE_OFFSET = new FeedbackOffsets(PositionOffset.OTHER_OFFSET);

    // ==========================================================

    private final PositionOffset[] offsets;

    /**
     * Stores the array as given, without copying, so the instance takes ownership of it.
     */
    private FeedbackOffsets(PositionOffset... offsets) {
        this.offsets = offsets;
    }

    // ==========================================================

    public static final FeedbackOffsets of(PositionOffset offset) {
        // Null gives EMPTY, OTHER_OFFSET gives NONE_OFFSET, and any other offset gives a new
        // one-element instance.
        if (offset == null)
            return EMPTY;

        if (offset == PositionOffset.OTHER_OFFSET)
            return NONE_OFFSET;

        return new FeedbackOffsets(offset);
    }

    public static final FeedbackOffsets of(List<PositionOffset> list) {
        final int count = list.size();
        if (count == 0)
            return EMPTY;

        // A one-element list goes through the single-offset factory, so null and OTHER_OFFSET map
        // to the shared instances. Longer lists are copied into a fresh array.
        if (count == 1)
            return of(list.get(0));

        return of(list.toArray(new PositionOffset[count]));
    }

    /**
     * A null or empty array gives EMPTY, and a one-element array holding OTHER_OFFSET gives
     * NONE_OFFSET. Any other array is kept as passed.
     */
    public static final FeedbackOffsets of(PositionOffset... list) {
        final int count = (list != null) ? list.length : 0;
        if (count == 0)
            return EMPTY;

        if ((count == 1) && (list[0] == PositionOffset.OTHER_OFFSET))
            return NONE_OFFSET;

        return new FeedbackOffsets(list);
    }

    // ============================================================

    public int size() {
        return offsets.length;
    }

    public PositionOffset get(int index) {
        return offsets[index];
    }

    /** @return the offset for the specified feedback type, or null if none */
    public PositionOffset findByType(FeedbackType type) {
        PositionOffset[] t = offsets;

        final int limit = t.length;
        // With exactly one offset, a matching type or a multi-bit offset type returns it, so a
        // lone multi-bit offset answers any requested type. With zero or several offsets only an
        // exact type match counts, and the first one in array order wins.
        if (limit == 1) {
            PositionOffset offset = t[0];
            FeedbackType offsetType = offset.getType();

            // same type, or the only offset's type is not single valued
            if ((offsetType == type) || offsetType.isMultiBit())
                return offset;

        } else {
            for (int i = 0; i < limit; i++) {
                PositionOffset offset = t[i];

                if (offset.getType() == type)
                    return offset;
            }
        }

        return null;
    }

    /**
     * Order-sensitive: [a, b] and [b, a] differ. fo must not be null.
     */
    public boolean sameOffsets(FeedbackOffsets fo) {
        final int count = fo.size();
        if (size() != count)
            return false;

        for (int i = 0; i < count; i++)
            if (!offsets[i].equals(fo.offsets[i]))
                return false;

        return true;
    }

    public boolean isEmpty() {
        return (offsets.length == 0);
    }

    /**
     * Empty returns this. A single offset returns this when reversed() gives back the same object,
     * and a new instance otherwise. Several offsets always give a new instance with each offset
     * reversed.
     */
    public FeedbackOffsets normalized() {
        final PositionOffset[] t = offsets;
        final int limit = t.length;

        if (limit == 0)
            return this;

        if (limit == 1) {
            PositionOffset offset = t[0];
            PositionOffset k2 = offset.reversed();
            return (offset == k2) ? this : new FeedbackOffsets(k2);
        }

        PositionOffset[] tl = new PositionOffset[limit];
        for (int i = 0; i < limit; i++) {
            PositionOffset offset = t[i];
            tl[i] = offset.reversed();
        }
        return new FeedbackOffsets(tl);
    }

    // ===========================================================

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if ((obj != null) && (FeedbackOffsets.class == obj.getClass()))
            return sameOffsets((FeedbackOffsets) obj);

        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(offsets);
    }

    @Override
    public String toString() {
        StringBuilder st = new StringBuilder();

        st.append("Feedback offsets=");

        st.append('[');
        for (PositionOffset offset : offsets) {
            st.append(',');
            st.append(offset.getType());

            st.append('=');
            st.append(offset.getFront());

            st.append('/');
            st.append(offset.getRear());
        }
        st.append(']');

        return st.toString();
    }
}
