package app.railway.control;

/**
 * Removes the span of a given block from a span set.
 */
final class ItemRemover implements Combiner<Target, SpanSet> {
	final TrackBlock target;

	ItemRemover(TrackBlock target) {
		this.target = target;
	}

	@Override
	public SpanSet combine(Target block, SpanSet spans) {
		// The signal argument is ignored; only the span of the target block is removed.
		return spans.withoutKey(target);
	}
}
