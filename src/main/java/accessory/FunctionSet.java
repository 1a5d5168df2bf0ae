/*
 * Turns a list of function entries into two RouteLink lists, built once in the constructor: one is
 * issued when a train starts and one when it stops. A ROUTE entry appears in both lists, switched
 * on at the start and off at the stop. A START or STOP entry appears only in its own list, as a
 * pulse. Equality and hashing use only the entries, because the link lists follow from them.
 */
package accessory;

import app.railway.control.FunctionAction;
import app.railway.control.FunctionCatalog;

import app.railway.control.FunctionState;
import app.railway.control.RouteLink;
import app.util.DequeList;
import app.util.ImmutableList2;

/**
 * The functions a train switches when it starts and when it stops (the "functions" element of
 * a train, property TRAIN FUNCTIONS). A ROUTE function is switched on at the start and off at
 * the stop; a START or STOP function is pulsed for its duration at that moment.
 */
public final class FunctionSet {

    public static final FunctionSet EMPTY = new FunctionSet(ImmutableList2.<FunctionEntry>empty());

    /** What a new train starts with: the light is on while a route runs. */
    public static final FunctionSet DEFAULT_LIGHTS = new FunctionSet(ImmutableList2.of(
            FunctionEntry.createWith(FunctionCatalog.getLocomotive().find("light"), FunctionAction.ROUTE, 0)));

    private final ImmutableList2<FunctionEntry> entries;
    private final ImmutableList2<RouteLink> startFunctions;
    private final ImmutableList2<RouteLink> stopFunctions;

    private FunctionSet(ImmutableList2<FunctionEntry> entries) {
        this.entries = entries;
        DequeList<RouteLink> start = DequeList.empty();
        DequeList<RouteLink> stop = DequeList.empty();
        for (FunctionEntry entry : entries) {
            // The two checks are separate rather than else-if, so a ROUTE entry goes into both
            // lists.
            if (entry.getAction().isStartOrRoute()) {
                start.add(toLink(entry, FunctionState.ON));
            }
            if (entry.getAction().isStopOrRoute()) {
                stop.add(toLink(entry, FunctionState.OFF));
            }
        }
        this.startFunctions = ImmutableList2.copyOf(start);
        this.stopFunctions = ImmutableList2.copyOf(stop);
    }

    /**
     * ROUTE functions stay switched (target state, the duration is the wait it adds); START and
     * STOP functions are pulses of their duration (0 gives the pulse default).
     */
    private static RouteLink toLink(FunctionEntry entry, FunctionState routeState) {
        if (entry.getAction().isRoute()) {
            // routeState matters only in this branch: ON comes from the start list and OFF from
            // the stop list, while pulses ignore it.
            return RouteLink.createWithPriority(entry.getFunction(), routeState, entry.getDuration(), 0);
        }
        // A duration of 0 or less, negative included, falls through to RouteLink.create.
        if (entry.getDuration() > 0) {
            return RouteLink.createWithPriority(entry.getFunction(), FunctionState.PULSE, entry.getDuration(), 0);
        }
        return RouteLink.create(entry.getFunction(), FunctionState.PULSE);
    }

    public ImmutableList2<FunctionEntry> getEntries() {
        return entries;
    }

    public static FunctionSet copyOf(DequeList<FunctionEntry> entries) {
        // An empty input returns the shared EMPTY instance rather than a new set.
        if (entries.isEmpty()) {
            return EMPTY;
        }
        return new FunctionSet(ImmutableList2.copyOf(entries));
    }

    public ImmutableList2<RouteLink> getStartFunctions() {
        return startFunctions;
    }

    public ImmutableList2<RouteLink> getStopFunctions() {
        return stopFunctions;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && FunctionSet.class == o.getClass() && entries.equals(((FunctionSet) o).entries));
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "Functions " + entries;
    }
}
