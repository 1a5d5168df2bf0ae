/*
 * Combiner over blocks that returns the previous item set with the stored occupancy filter passed
 * to withItem. The block argument plays no part in the result.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.Combiner;
import app.railway.control.Occupancy2;
import app.railway.control.TrackItemSet;

class ProtectionRemover implements Combiner<Block, TrackItemSet> {

    final TrainRouteController controller;
    final Occupancy2 filter;

    ProtectionRemover(TrainRouteController controller, Occupancy2 filter) {
        this.controller = controller;
        this.filter = filter;
    }

    @Override
    public TrackItemSet combine(Block b, TrackItemSet prev) {
        // The result depends only on prev and filter, the same as a plain withItem call on prev.
        return prev.withItem(filter);
    }

}
