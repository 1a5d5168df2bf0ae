/*
 * Holds an immutable car route: an ordered list of track positions plus stop markers, timing, a
 * set of car types and waiting information, all fixed at construction through of. Lookups compare
 * each entry's track by identity. without builds a reduced copy that shares every other field.
 */
package app.railway.control;

import app.flow.path.RouteMarker;
import app.flow.path.RouteOrder;
import app.util.EnumBitSet;
import app.util.ImmutableList2;

public final class CarRoute implements SignalSource {
    /**
     * Shared empty set of car types.
     */
    public static final EnumBitSet<CarType> ROUTE_TYPE
            = EnumBitSet.noneOf(CarType.class);

    private final ImmutableList2<TrackPosition2> entries;

    private final RouteMarker stops;

    private final RouteOrder timing;

    private final EnumBitSet<CarType> routeType;

    private final WaitingChance routeInfo;

    private CarRoute(ImmutableList2<TrackPosition2> entries0,
                     RouteMarker stops0,
                     RouteOrder timing0,
                     EnumBitSet<CarType> routeType0,
                     WaitingChance routeInfo0) {
        entries = entries0;
        stops = stops0;
        timing = timing0;
        routeType = routeType0;
        routeInfo = routeInfo0;
    }

    public static CarRoute of(ImmutableList2<TrackPosition2> entries, RouteMarker stops,
                              RouteOrder timing, EnumBitSet<CarType> routeType,
                              WaitingChance routeInfo) {
        return new CarRoute(entries, stops, timing, routeType, routeInfo);
    }

    @Override
    public RouteMarker getGraph() {
        return stops;
    }

    public boolean contains(Target t) {
        // Tracks are matched by identity, so an equal but distinct Target does not match.
        for (TrackPosition2 e : entries) {
            if (e.getTrack() == t) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to each entry's isNear and succeeds on the first entry that accepts both target
     * and side.
     */
    public boolean allows(Target t, GroupSide s) {
        for (TrackPosition2 e : entries) {
            if (e.isNear(t, s)) {
                return true;
            }
        }
        return false;
    }

    public int indexOfTrack(Target t) {
        int i = 0;

        // Returns only the first match; later entries on the same track are not reported.
        for (TrackPosition2 e : entries) {
            if (e.getTrack() == t) {
                return i;
            }
            ++ i;
        }
        return -1;
    }

    public ImmutableList2<TrackPosition2> getEntries() {
        return entries;
    }

    public CarRoute without(Target t) {
        int n = indexOfTrack(t);

        if (n < 0) {
            return this;
        }
        // A single-entry route that contains t would be left empty, so null is returned instead of
        // a route.
        int k = entries.size();
        if (k == 1) {
            return null;
        }
        TrackPosition2[] posArray = new TrackPosition2[k - 1];

        for (int i = 0; i < n; ++i) {
            posArray[i] = entries.get(i);
        }
        // Every entry on t is dropped, not just the first, and n is reused as the write position.
        // Example: entries [t, u, t] start with n = 0; u is written at index 0, the last t is
        // skipped, and copyOfRange(0, 1) gives [u].
        for (int i = n + 1; i < k; ++i) {
            TrackPosition2 p = entries.get(i);

            if (p.getTrack() != t) {
                posArray[n] = p;
                ++ n;
            }
        }
        // Null again when every entry was on t.
        if (n == 0) {
            return null;
        }
        return new CarRoute(ImmutableList2.copyOfRange(posArray, 0, n),
                stops, timing, routeType, routeInfo);
    }

    public EnumBitSet<CarType> getRouteType() {
        return routeType;
    }

    public RouteOrder getTiming() {
        return timing;
    }

    public WaitingChance getRouteInfo() {
        return routeInfo;
    }

    @Override
    public String toString() {
        return "CarRoute=" + entries;
    }
}
