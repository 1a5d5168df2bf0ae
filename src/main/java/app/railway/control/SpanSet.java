/*
 * Immutable set of spans keyed by track block; advance moves every span forward, drops the
 * finished ones and returns EMPTY when none remain.
 */
package app.railway.control;

import accessory.KeyedWaitSet;
import app.util.ImmutableList2;
import java.util.Iterator;

/**
 * Set of {@link Span}s keyed by {@link TrackBlock}.
 */
public final class SpanSet extends KeyedWaitSet<TrackBlock, Span, SpanSet> {

    public static final SpanSet EMPTY = new SpanSet(ImmutableList2.<Span> empty());

    private SpanSet(ImmutableList2<Span> list) {
        super(list);
    }

    /**
     * Creates a set from the given spans.
     * 
     * @param blocks the spans
     * @return the set, or {@link #EMPTY} if no spans are given
     */
    public static SpanSet of(Span... blocks) {
        if (blocks.length == 0) {
            return EMPTY;
        }
        ImmutableList2<Span> list = ImmutableList2.of(blocks);
        return new SpanSet(list);
    }

    public SpanSet advance(long timestamp) {
        int count = items.size();
        // Zero spans or zero elapsed time leave the set as it is.
        if (count == 0 || timestamp == 0)
            return this;
        if (count == 1) {
            Span item = items.first();
            Span off = item.advance(timestamp);
            // With one span the set is reused when the span did not move, e.g. an unstarted span
            // whose car is still moving.
            if (off == item) {
                return this;
            } else {
                if (off == null)
                    return EMPTY;
                return new SpanSet(ImmutableList2.of(off));
            }
        } else {
            // With several spans, the survivors are packed in their original order into the front
            // of the array, e.g. three spans with one finished give a set of two; a new set is
            // built even when no span changed.
            Span[] array = new Span[count];
            Iterator<Span> iterator = items.iterator();
            int idx = 0;
            while (iterator.hasNext()) {
                Span next = iterator.next();
                Span off = next.advance(timestamp);
                if (off != null) {
                    array[idx] = off;
                    idx++;
                }
            }
            return idx == 0 ? EMPTY : new SpanSet(ImmutableList2.copyOfRange(array, 0, idx));
        }
    }

    protected SpanSet fromItems(ImmutableList2<Span> list) {
        return new SpanSet(list);
    }

    protected SpanSet empty() {
        return EMPTY;
    }

}
