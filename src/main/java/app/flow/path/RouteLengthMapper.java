/*
 * Combiner over blocks that returns the previous item set without the entry keyed by the
 * controller's current train.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.Combiner;
import app.railway.control.TrackItemSet;

class RouteLengthMapper implements Combiner<Block, TrackItemSet> {

    final TrainRouteController controller;

    RouteLengthMapper(TrainRouteController controller) {
        this.controller = controller;
    }

    @Override
    public TrackItemSet combine(Block b, TrackItemSet prev) {
        // The train is read from the controller on every call, not captured at construction.
        return prev.withoutKey(controller.getTrain());
    }
}
