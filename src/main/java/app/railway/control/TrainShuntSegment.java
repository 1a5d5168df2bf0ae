/*
 * Placed item for a train shunt on a Segment, with its type fixed to TRAIN_SHUNT and its kind to
 * TRAIN.
 */
package app.railway.control;

public final class TrainShuntSegment extends PlacedItem<Segment> {
    public TrainShuntSegment(Segment target, ScheduledValue value, int length) {
        super(target, value, length);
    }

    public ActionType getType() {
        return ActionType.TRAIN_SHUNT;
    }

    public TrackObjectType kind() {
        return TrackObjectType.TRAIN;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || TrainShuntSegment.class != obj.getClass()) {
            return false;
        }
        TrainShuntSegment other = (TrainShuntSegment) obj;
        // Equality requires the exact class and then defers to the inherited sameAs.
        return this.sameAs(other);
    }
}
