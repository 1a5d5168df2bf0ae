package app.railway.control;

final class TrainUpdater implements Combiner <Block,TrackItemSet> {

    final Segment train;

    TrainUpdater (Segment train) {
        this.train = train;
    }

    /**
     * The block argument is ignored. The result depends only on the given set and the stored
     * train: the train's wait entry is dropped (a link released without waiting time leaves no
     * wait; any entry would stop the train there, see TrainRouteController.updateWaiting).
     */
    @Override public TrackItemSet combine (Block block, TrackItemSet trains) {
        return trains.withoutKey (train);
    }
}
