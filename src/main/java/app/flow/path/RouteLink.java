/*
 * Links the CarRoute entries of a Platform in order through next references, and gives each finish
 * entry a prev reference back to the start of its loop. find walks forward recursively to the
 * first link whose route allows a source and side, returning null when none does. prev and next
 * are assigned only in build.
 */
package app.flow.path;

import app.railway.control.CarRoute;
import app.railway.control.CarRoute2;
import app.railway.control.GroupSide;
import app.railway.control.Platform;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;

public final class RouteLink {

    private volatile RouteLink prev;
    private volatile RouteLink next;
    private final CarRoute entry;

    /**
     * Example: for routes S(start), X, F(finish), F.prev is S. A finish with no pending start
     * points back to the first link. prev2 is cleared after use, so each start serves one finish.
     * An empty platform gives null.
     */
    public static RouteLink build(Platform path) {
        CarRoute2 routes = path.getItem();
        if (routes.isEmpty()) {
            return null;
        }
        RouteLink result = null;
        RouteLink previous = null;
        RouteLink last = null;
        RouteLink prev2 = null;
        int count = 0;
        for (CarRoute route : routes) {
            previous = new RouteLink(route);
            if (result == null) {
                result = previous;
            }
            RouteMarker trip = route.getGraph();
            if (trip.isFinish()) {
                if (prev2 != null) {
                    previous.prev = prev2;
                    prev2 = null;
                } else {
                    previous.prev = result;
                }
                count++;
            }
            if (trip.isStart()) {
                prev2 = previous;
            }
            if (last != null) {
                last.next = previous;
            }
            last = previous;
        }
        if (count == 0) {
            // With no finish marker at all, the last link loops back to the pending start or to
            // the first link.
            previous.prev = prev2 == null ? result : prev2;
        }
        return result;
    }

    public RouteLink(CarRoute entry) {
        super();
        this.entry = entry;
    }

    public CarRoute getEntry() {
        return entry;
    }

    public RouteLink find(Target source, GroupSide side) {
        if (entry.allows(source, side)) {
            return this;
        }
        return next == null ? null : next.find(source, side);
    }

    public RouteLink find(TrackPosition2 position) {
        return find(position.getTrack(), position.getMode());
    }

    public RouteLink getPrev() {
        return prev;
    }

    public RouteLink getNext() {
        return next;
    }
}
