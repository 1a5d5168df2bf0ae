/*
 * Handler whose combine removes the train on its segment from a train sequence when that train's
 * mode is route or shunt, and otherwise returns the sequence unchanged.
 */
package app.railway.control;

final class BusBlockRemover extends AbstractHandler {

    final Segment track;

    BusBlockRemover(Segment track) {
        this.track = track;
    }

    public TrainSequence combine(Block block, TrainSequence ts) {
        TrainTarget train = ts.getTrainOnBlock(track);
        if (train != null && train.getMode().isRouteOrShunt()) {// test for bus only
            return ts.removeTrainOnBlock(track);
        }
        return ts;
    }

}
