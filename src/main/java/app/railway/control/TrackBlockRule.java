/*
 * Runs a delayed list of route links against one segment, resolving each link's source to
 * actuators through TrackLookup. Delays come from link priorities with an optional minimum, and a
 * pulse target switches the actuators on and schedules an OffTask.
 */
package app.railway.control;

import accessory.TrackLookup;
import app.util.ImmutableList2;
import java.util.Collection;

public final class TrackBlockRule extends DelayedListExecutor<RouteLink>  {

    private final Segment track;
    private final int minimum;

    public TrackBlockRule(ChangeListener2 listener, Segment track, int minimum) {
        super(listener);
        this.track = track;
        this.minimum = minimum;
    }

    public int computeDelay(RouteLink item, boolean time) {
        int delay = item.getPriority();
        // E.g. minimum 50 and priority 20 give 50 when time is set, and 20 otherwise.
        if (delay < minimum && time) {
            delay = minimum;
        }
        return delay;
    }

    public int computeLength(Collection<RouteLink> list) {
        int base = 0;
        int delay = 0;
        for (RouteLink link : list) {
            base += link.getPriority();
            // Priorities accumulate, so e.g. priorities 10 and 20 with delays 5 and 0 give totals
            // 15 and 30 and a length of 30, counting only links whose source has actuators.
            int total = link.getDelay() + base;
            if (total > delay && !TrackLookup.lookup(track, link.getSource()).isEmpty())
                delay = total;
        }
        return delay;
    }

    public boolean runItem(RouteLink schedule, Scheduler scheduler) {
        ImmutableList2<Actuator> list = TrackLookup.lookup(track, schedule.getSource());
        if (list.isEmpty()) {
            return false;
        }
        FunctionState state = schedule.getTarget();
        if (state.isPulse()) {
            for (Actuator actuator : list) {
                actuator.apply(FunctionState.ON);
            }
            // The off step waits at least 100, e.g. a delay of 40 becomes 100.
            scheduler.schedule(new OffTask(this, list), Math.max(schedule.getDelay(), 100));
        } else {
            for (Actuator actuator : list) {
                actuator.apply(state);
            }
        }
        return true;
    }
}
