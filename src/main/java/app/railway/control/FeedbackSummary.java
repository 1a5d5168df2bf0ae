package app.railway.control;

import java.util.Collection;

/** Summary information from grouped feedback types. */
public final class FeedbackSummary {

    /**
     * Number of distinct feedback types that occur, not the number of items.
     */
    private final int typeCount;
    /**
     * Item counts indexed by the type's value, from 0 up to BUTTON's value.
     */
    private final int[] counts;

    private FeedbackSummary(int typeCount, int[] counts) {
        this.typeCount = typeCount;
        this.counts = counts;
    }

    /** Get summary information for the specified feedback list.
     *
     * @param collection collection of feedback items.
     * @return summary information. */
    public static final FeedbackSummary of(Collection<RollingStock> collection) {
        // Sized so BUTTON's value is the last slot. Types with a higher value are not counted.
        int[] counts = new int[FeedbackType.BUTTON.getValue() + 1];
        for (RollingStock rs : collection) {
            int value = rs.getType().getValue();
            // Items whose type value lies past BUTTON are skipped without error.
            if (value < counts.length) {
                counts[value]++;
            }
        }
        int typeCount = 0;
        for (int ival : counts) {
            if (ival > 0) {
                typeCount++;
            }
        }
        return new FeedbackSummary(typeCount, counts);
    }

    /** Get number of feedbacks with the specified type.
     *
     * @param type feedback type.
     * @return number of feedbacks. */
    private int countOf(FeedbackType type) {
        // Precondition: the type's value must not exceed BUTTON's, or the array index is out of
        // bounds.
        return counts[type.getValue()];
    }

    /** Get feedback offsets composed from the present feedback types:
     * occupancy, reed and light barrier.
     *
     * @return feedback offsets. */
    public FeedbackOffsets getState() {
        // Types are checked in priority order: occupancy, then reed, then light barrier. Each
        // combination maps to a fixed set of static offsets.
        if (hasType(FeedbackType.OCCUPANCY)) {
            if (hasType(FeedbackType.REED)) {
                return hasType(FeedbackType.LIGHT_BARRIER) ? FeedbackOffsets.of(PositionOffset.OCCUPANCY_OFFSET,
                        PositionOffset.REED_OFFSET, PositionOffset.LIGHT_BARRIER_OFFSET) :
                        FeedbackOffsets.of(PositionOffset.OCCUPANCY_OFFSET, PositionOffset.REED_OFFSET);
            }
            return FeedbackOffsets.of(PositionOffset.OCCUPANCY_OFFSET);
        }
        if (hasType(FeedbackType.REED)) {
            return hasType(FeedbackType.LIGHT_BARRIER) ? FeedbackOffsets.of(PositionOffset.REED_OFFSET,
                    PositionOffset.LIGHT_BARRIER_OFFSET) : FeedbackOffsets.of(PositionOffset.REED_OFFSET);
        }
        if (hasType(FeedbackType.LIGHT_BARRIER)) {
            return FeedbackOffsets.of(PositionOffset.LIGHT_BARRIER_OFFSET);
        }
        // A list with no occupancy, reed or light barrier feedback yields EMPTY.
        return FeedbackOffsets.EMPTY;
    }

    /** Get feedback offsets for the specified distances, composed from the present feedback types.
     * If both distances are zero, {@link #getState()} is used.
     *
     * @param distance route distance.
     * @param prevDistance distance to the previous route point.
     * @return feedback offsets. */
    public FeedbackOffsets getStateFor(float distance, float prevDistance) {
        // Both distances exactly zero means no distance is known, so the static offsets from
        // getState are used instead.
        if (distance == 0 && prevDistance == 0) {
            return getState();
        }
        if (hasType(FeedbackType.OCCUPANCY)) {
            PositionOffset posBase = PositionOffset.of(FeedbackType.OCCUPANCY, distance, prevDistance);
            if (hasType(FeedbackType.REED)) {
                PositionOffset posReed = PositionOffset.of(FeedbackType.REED, distance, prevDistance);
                return hasType(FeedbackType.LIGHT_BARRIER) ? FeedbackOffsets.of(posBase, posReed,
                        PositionOffset.of(FeedbackType.LIGHT_BARRIER, distance, prevDistance)) : FeedbackOffsets.of(posBase, posReed);
            }
            return FeedbackOffsets.of(posBase);
        }
        if (hasType(FeedbackType.REED)) {
            PositionOffset posReed = PositionOffset.of(FeedbackType.REED, distance, prevDistance);
            return hasType(FeedbackType.LIGHT_BARRIER) ? FeedbackOffsets.of(posReed,
                    PositionOffset.of(FeedbackType.LIGHT_BARRIER, distance, prevDistance)) : FeedbackOffsets.of(posReed);
        }
        if (hasType(FeedbackType.LIGHT_BARRIER)) {
            return FeedbackOffsets.of(PositionOffset.of(FeedbackType.LIGHT_BARRIER, distance, prevDistance));
        }
        // Unlike getState, this never returns EMPTY. With none of the three types present it still
        // yields one offset, computed for OTHER.
        return FeedbackOffsets.of(PositionOffset.of(FeedbackType.OTHER, distance, prevDistance));
    }

    /** Is this feedback list contains object with the specified type.
     *
     * @param type feedback type to find.
     * @return true if specified feedback type exists.*/
    public boolean hasType(FeedbackType type) {
        return countOf(type) > 0;
    }
}
