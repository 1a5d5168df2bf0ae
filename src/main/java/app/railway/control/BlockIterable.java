package app.railway.control;

import app.util.TransformingIterator;

/**
 * Iterable to return the rolling stock item coming from iterator over block
 * positions.
 */
class BlockIterable extends TransformingIterator<RollingStock, BlockPosition> {

    final FeedbackSet owner;

    /**
     * Yields each position's block lazily, including null blocks.
     */
    BlockIterable(FeedbackSet owner, Iterable<BlockPosition> blocks) {
        super(blocks);
        this.owner = owner;
    }

    @Override
    public RollingStock transform(BlockPosition position) {
        return position.getBlock();
    }

}
