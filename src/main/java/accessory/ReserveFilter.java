/*
 * A handler whose combine derives a block's new train sequence from the current one. It calls
 * unlinkTrain with the segment and reserve flag fixed at construction.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

/**
 * Derives a block's new train sequence from the given segment and flag.
 */
class ReserveFilter extends AbstractHandler {
    final ItemRegistry owner;
    final Segment feedback;
    final boolean reserve;

    ReserveFilter(ItemRegistry owner, Segment feedback, boolean reserve) {
        super();
        this.owner = owner;
        this.feedback = feedback;
        this.reserve = reserve;
    }

    @Override
    public TrainSequence combine(Block input, TrainSequence source) {
        return source.unlinkTrain(feedback, reserve);
    }
}
