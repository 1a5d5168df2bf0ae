package accessory;

import app.railway.control.Combiner;
import app.railway.control.SpanSet;
import app.railway.control.TrackBlock;
import app.railway.control.TrackSignal;

final class SpeedLimitUpdater implements Combiner<TrackSignal, SpanSet> {

	final TrackBlock block;

	SpeedLimitUpdater(TrackBlock block) {
		this.block = block;
	}

	@Override
	public SpanSet combine(final TrackSignal signal, final SpanSet segments) {
		return segments.withBlock(block);
	}

}
