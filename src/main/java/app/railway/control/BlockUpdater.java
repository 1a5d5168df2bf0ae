package app.railway.control;

final class BlockUpdater implements Combiner <Block,TrackItemSet> {

    final Occupancy2 block;

    BlockUpdater (Occupancy2 block) {
        this.block = block;
    }

    @Override public TrackItemSet combine (Block item, TrackItemSet current) {
        // The item argument is ignored. The stored occupancy is added to (replaces the same train's
        // entry in) the current set; the other trains' entries stay.
        return current.withItem (block);
    }
}
