package app.railway.control;

final class TrainUpdater implements Combiner <Block,TrackItemSet> {

    final Segment train;

    TrainUpdater (Segment train) {
        this.train = train;
    }

    /**
     * The block argument is ignored. The result depends only on the given set and the stored
     * train.
     */
    @Override public TrackItemSet combine (Block block, TrackItemSet trains) {
        return trains.withItem (Occupancy2.forDuration (train, 0L));
    }
}
