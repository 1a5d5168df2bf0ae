package accessory;

import app.railway.control.Block;
import app.railway.control.Combiner;
import app.railway.control.Occupancy2;
import app.railway.control.TrackItemSet;

/**
 * Ignores the block key and returns value.of(occupancy) for the set stored under it.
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
		return value.of(this.occupancy);
	}
}
