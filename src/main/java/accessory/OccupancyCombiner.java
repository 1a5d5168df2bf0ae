package accessory;

import app.railway.control.Block;
import app.railway.control.Combiner;
import app.railway.control.Occupancy2;
import app.railway.control.TrackItemSet;

/**
 * Ignores the block key and returns the set stored under it with this occupancy added or replaced.
 */
class OccupancyCombiner implements Combiner<Block, TrackItemSet> {
	final BaseTrack track;
	final Occupancy2 occupancy;

	OccupancyCombiner(BaseTrack track, Occupancy2 occupancy) {
		this.track = track;
		this.occupancy = occupancy;

	}

	@Override
	public TrackItemSet combine(Block key, TrackItemSet value) {
		// The entry of this train is added or replaced; the other trains' waits in the block stay.
		return value.withItem(this.occupancy);
	}
}
