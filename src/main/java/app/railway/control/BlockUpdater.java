package app.railway.control;

final class BlockUpdater implements Combiner <Block,TrackItemSet> {

    final Occupancy2 block;

    BlockUpdater (Occupancy2 block) {
        this.block = block;
    }

    @Override public TrackItemSet combine (Block item, TrackItemSet current) {
        // The item argument is ignored. The result is of applied to the stored occupancy.
        return current.of (block);
    }
}
