package accessory;

import app.railway.control.Combiner;
import app.railway.control.Span;
import app.railway.control.SpanSet;
import app.railway.control.TrackBlock;
import app.railway.control.Target;

class EventAppender implements Combiner<Target, SpanSet>
{
	final SignalBlock owner;
	final int id;
	final TrackBlock target;

	EventAppender(SignalBlock owner, int id, TrackBlock target)
	{
		this.owner = owner;
		this.id = id;
		this.target = target;
	}

	/**
	 * The signal argument is ignored. The span is built from this id and target, always with 0L.
	 */
	@Override
	// This car's span is added or replaced; the other cars' spans stay.
	public SpanSet combine(Target object, SpanSet spans) { return spans.withItem(Span.create(id, target, 0L)); }
}
