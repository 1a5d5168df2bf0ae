package accessory;

import app.railway.control.Combiner;
import app.railway.control.SpanSet;
import app.railway.control.TrackBlock;
import app.railway.control.Target;

final class SpeedLimitUpdater implements Combiner<Target, SpanSet> {

	final TrackBlock block;

	SpeedLimitUpdater(TrackBlock block) {
		this.block = block;
	}

	@Override
	public SpanSet combine(final Target signal, final SpanSet segments) {
		// the stopped car's wait span (its scheduled departure, EventAppender) is dropped
		return segments.withoutKey(block);
	}

}
