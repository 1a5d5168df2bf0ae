/*
 * Train-kind permission signal on a segment relative to another block, reporting the
 * TRAIN_PERMISSION action.
 */
package app.railway.control;

public final class TrainPermission extends BlockSignalBase<Segment> {

    public TrainPermission(Segment track, Block other, Permission perm, int timestamp) {
        super(track, other, perm, timestamp);
    }

    public ActionType getType() {
        return ActionType.TRAIN_PERMISSION;
    }

    public TrackObjectType kind() {
        return TrackObjectType.TRAIN;
    }
}
