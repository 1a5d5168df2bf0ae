/*
 * Segment entry for a train function event, reporting the TRAIN_FUNCTION action type and the TRAIN
 * object kind. Equality requires the exact class and then the base sameAs check.
 */
package app.railway.control;

public final class TrainFunction extends DetailedSegment<Segment> {

    public TrainFunction(Segment group, FunctionEvent event, int index) {
        super(group, event, index);
    }

    @Override
    public ActionType getType() {
        return ActionType.TRAIN_FUNCTION;
    }

    @Override
    public TrackObjectType kind() {
        return TrackObjectType.TRAIN;
    }

    @Override
    public boolean equals(Object o) {
        return this == o ||
            (o != null && TrainFunction.class == o.getClass() && sameAs((TrainFunction) o));
    }

}
