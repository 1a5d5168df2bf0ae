/*
 * Combiner that ignores the block key and returns the stored item set with this segment's entry
 * taken out through withoutKey.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.Combiner;
import app.railway.control.Segment;
import app.railway.control.TrackItemSet;

class ClearVehicleOp implements Combiner<Block, TrackItemSet> {
	final BaseTrack track;
	final Segment segment;

	ClearVehicleOp(BaseTrack track, Segment segment) {
		this.track = track;
		this.segment = segment;
	}

	@Override
	public TrackItemSet combine(Block key, TrackItemSet value) {
		return value.withoutKey(this.segment);
	}
}
