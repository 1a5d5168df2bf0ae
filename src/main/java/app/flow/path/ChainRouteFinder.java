/*
 * Drives a route search through a chain of RouteLink entries built from a Platform, on top of
 * RouteTracker's position handling. Each time the tracker settles on a position, current2 takes
 * the prepared nextLink and advance computes the link after it. setCurrent2 instead re-anchors the
 * chain at the first link that allows the result and resets the repeat counter. expand turns the
 * next link's candidate positions into neighbours reachable from the current node through
 * RouteFilter, and buildResult picks a Lane towards one of them.
 */
package app.flow.path;

import accessory.Lane;
import app.railway.control.CarRoute;
import app.railway.control.Platform;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import app.railway.control.TurnDirection;
import app.railway.control.WaitingChance;
import c.a.m.e.node.Node;
import app.util.DequeList;
import app.util.ImmutableList2;

public final class ChainRouteFinder extends RouteTracker {

    private final RouteLink initial;
    /**
     * Repeat limit taken from the path; zero means no limit.
     */
    private final int maxCount;
    private RouteLink current2;
    private RouteLink nextLink;
    private int counter;

    public ChainRouteFinder(ScanController parent, Platform path) {
        super(parent);
        this.initial = RouteLink.build(path);
        this.maxCount = path.getCount();
        refresh();
    }

    /**
     * Returns the link after current2, or the link to jump back to. Example with maxCount 3 and a
     * back link: counter values 1 and 2 return prev, value 3 returns next, and release() runs if
     * there is no next. When isEnabled() is true it always moves forward.
     */
    private RouteLink advance() {
        RouteLink cur = this.current2;
        if (cur == null) {
            return null;
        }
        RouteLink next = cur.getNext();
        RouteLink prev = cur.getPrev();
        if (prev != null) {
            counter++;
            // jump back until the repeat limit is reached (0 means no limit)
            if (!isEnabled()) {
                if (maxCount == 0 || counter < maxCount) {
                    return prev;
                }
                if (next == null) {
                    release();
                }
            }
        }
        return next;
    }

    @Override
    protected Lane buildResult(TrackPosition2 position,
            ImmutableList2<TrackPosition2> node) {
        // A Lane to a different position is returned at once. A Lane back to the same position is
        // kept only as a fallback, and only the first one found. Empty lanes are skipped.
        if (node.isEmpty()) {
            return Lane.EMPTY;
        }
        TurnDirection dir = position.toLocation().getType();
        Lane last = Lane.EMPTY;
        for (TrackPosition2 next : node) {
            if (canTakeRoute(next)) {
                Lane route = Lane.create(position, next, dir);
                if (route.isEmpty()) {
                    continue;
                }
                if (position.isSame(next)) {
                    if (last.isEmpty()) {
                        last = route;
                    }
                } else {
                    return route;
                }
            }
        }
        return last;
    }

    @Override
    public synchronized WaitingChance createTimes(Target jp) {
        // ensureCurrent runs first so that current2 reflects jp before its route info is read.
        super.ensureCurrent(jp);
        return this.current2.getEntry().getRouteInfo();
    }

    @Override
    protected void setCurrent(TrackPosition2 current) {
        super.setCurrent(current);
        // Order matters: advance reads current2, so current2 must take nextLink before advance
        // runs.
        this.current2 = nextLink;
        nextLink = advance();
    }

    @Override
    protected final ImmutableList2<TrackPosition2> expand(TrackPosition2 position) {
        RouteLink rl = this.nextLink;
        if (rl == null) {
            return ImmutableList2.empty();
        }
        CarRoute p = rl.getEntry();
        ImmutableList2<TrackPosition2> list = p.getEntries();
        if (list.isEmpty()) {
            return ImmutableList2.empty();
        }
        // With ORDER timing the candidates are shuffled, so they are visited in a random order.
        if (p.getTiming() == RouteOrder.ORDER) {
            list = list.shuffled();
        }
        Node node = position.toLocation().getNode();
        // Filled by RouteFilter, which skips positions already present.
        DequeList<TrackPosition2> r = DequeList.withCapacity(list.size());
        for (TrackPosition2 np: list) {
            node.accept(new RouteFilter(this, np, r));
        }
        return ImmutableList2.copyOf(r);
    }

    @Override
    public void release(Target res) {
        // Resets only once no candidates are left.
        if (!hasCandidates()) {
            reset();
        }
    }

    @Override
    protected void setCurrent2(TrackPosition2 result) {
        super.setCurrent2(result);
        counter = 0;
        // find returns null when no link allows the result; advance then returns null and expand
        // yields an empty list.
        this.current2 = initial.find(result);
        this.nextLink = advance();
    }

}
