/*
 * Adapts a list of block positions to an iterator over rolling stock by mapping each entry to its
 * block, with traversal supplied by the base class.
 */
package app.railway.control;

import app.util.ReverseListIterator;
import java.util.List;

class FeedbackIterator extends ReverseListIterator<RollingStock, BlockPosition> {

    final FeedbackSet owner;

    FeedbackIterator(FeedbackSet set, List<BlockPosition> items) {
        super(items);
        owner = set;
    }

    public RollingStock transform(BlockPosition position) {
        return position.getBlock();
    }
}
