/*
 * Follows a signal along the track by keeping a current position and the candidate positions after
 * it. Subclasses supply expand, which gives the candidates after a position, and buildResult.
 * refresh seeds both from the context's signal. createRoute advances first when the signal has
 * moved.
 */
package app.flow.path;

import app.railway.control.GroupSide;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import accessory.Lane;
import app.util.ImmutableList2;

public abstract class RouteTracker extends AbstractRouteChecker {

    private TrackPosition2                 current;
    private ImmutableList2<TrackPosition2> candidates;

    public RouteTracker(ScanController context) {
        super(context);
    }

    /**
     * With no candidates nothing changes. If the signal matches a candidate, that candidate
     * becomes current and its expansion the new list. Otherwise current is rebuilt from the signal
     * and the list is left empty.
     */
    private void advance(Target topItem) {
        if (candidates.isEmpty()) {
            return;
        }
        ImmutableList2<TrackPosition2> candidates1 = ImmutableList2.empty();
        boolean found = false;
        GroupSide side = topItem.getSection();
        for (TrackPosition2 position : candidates) {
            if (position.isAt(topItem, side)) {
                setCurrent(position);
                candidates1 = expand(position);
                found = true;
                break;
            }
        }
        if (!found) {
            setCurrent(TrackPosition2.of(topItem, side));
        }
        this.candidates = candidates1;
    }

    @Override
    public final synchronized Lane createRoute(Target trackSignal) {
        ensureCurrent(trackSignal);
        return buildResult(current, candidates);
    }

    protected abstract Lane buildResult(TrackPosition2 candidate, ImmutableList2<TrackPosition2> priorities);

    protected void setCurrent(TrackPosition2 candidate) {
        this.current = candidate;
    }

    protected abstract ImmutableList2<TrackPosition2> expand(TrackPosition2 candidate);

    /**
     * current must already be set, which only refresh does, and only when the context has a
     * signal.
     */
    protected final synchronized void ensureCurrent(Target signal) {
        if (current.getTrack() != signal) {
            advance(signal);
        }
    }

    protected void setCurrent2(TrackPosition2 candidate) {
        this.current = candidate;
    }

    protected final synchronized boolean hasCandidates() {
        return !candidates.isEmpty();
    }

    protected void refresh() {
        final Target self = getRouteContext().getSignal();
        if (self != null) {
            final GroupSide side = self.getSection();
            setCurrent2(new TrackPosition2(self, side));
            candidates = expand(this.current);
        }
    }

    @Override
    public final boolean isValid() {
        return current != null;
    }

}
