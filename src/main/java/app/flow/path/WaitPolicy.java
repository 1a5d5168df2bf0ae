/*
 * Immutable per-node stop options: a waiting time, a reverse flag, a set of route flags, an
 * ordering and transition rules. The factories return the shared DEFAULT whenever their arguments
 * match its values. The with methods return this when nothing would change. Instances are
 * therefore often shared, but equality is by value through equals.
 */
package app.flow.path;

import app.railway.control.RouteFlag;
import app.railway.control.RouteItem;
import app.railway.control.StartMode;
import app.railway.control.TransitionRules;
import app.util.EnumBitSet;

public final class WaitPolicy {

    /**
     * These non-final statics are read when DEFAULT and STOP_EARLY_POLICY are built. Static
     * initializers run in text order, so the fields must stay declared above those constants or
     * the policies would see null and zero.
     */
    private static float defaultWaiting = 0.0F;
    private static RouteOrder defaultOrder = RouteOrder.ORDER;
    private static TransitionRules defaultPref = TransitionRules.NONE;
    public static final EnumBitSet<RouteFlag> defaultStops = RouteItem.DEFAULT_TYPE;
    public static final WaitPolicy DEFAULT;
    /**
     * Waits 2.5 and carries only the STOP_EARLY flag in place of the default flags.
     */
    public static final WaitPolicy STOP_EARLY_POLICY = new WaitPolicy(2.5f, false, EnumBitSet.of(RouteFlag.STOP_EARLY),
            defaultOrder, defaultPref);

    static {
        DEFAULT = new WaitPolicy(defaultWaiting, false, defaultStops, defaultOrder, defaultPref);
    }

    private final float waiting;
    private final boolean reverse;
    private final EnumBitSet<RouteFlag> stops;
    private final RouteOrder order;
    private final TransitionRules pref;

    private WaitPolicy(float waiting, boolean reverse, EnumBitSet<RouteFlag> stops, RouteOrder order,
                       TransitionRules pref) {
        super();
        this.waiting = waiting;
        this.reverse = reverse;
        this.stops = stops;
        this.order = order;
        this.pref = pref;
    }

    public static final WaitPolicy ofWaiting(float waiting) {
        // Exact float comparison: any other value, however close, builds a new policy with default
        // flags, order and rules.
        if (waiting == defaultWaiting) {
            return DEFAULT;
        } else {
            return new WaitPolicy(waiting, false, defaultStops, defaultOrder, defaultPref);
        }
    }

    public static final WaitPolicy ofWaitingReverse(float waiting, boolean reverse, RouteOrder order) {
        if (waiting == defaultWaiting && !reverse && order == defaultOrder) {
            return DEFAULT;
        } else {
            return new WaitPolicy(waiting, reverse, defaultStops, order, defaultPref);
        }
    }

    public static final WaitPolicy ofAll(float waiting, boolean reverse, EnumBitSet<RouteFlag> stops, RouteOrder order,
                                         TransitionRules pref) {
        // An empty stops set and empty rules count as default here, so the result is DEFAULT,
        // which carries defaultStops rather than an empty set.
        if (waiting == defaultWaiting && !reverse && stops.isEmpty() && order == defaultOrder && pref.isEmpty()) {
            return DEFAULT;
        } else {
            return new WaitPolicy(waiting, reverse, stops, order, pref);
        }
    }

    public static final WaitPolicy ofOrder(RouteOrder order) {
        if (order == defaultOrder) {
            return DEFAULT;
        } else {
            return new WaitPolicy(defaultWaiting, false, defaultStops, order, defaultPref);
        }
    }

    public static final WaitPolicy ofOrderStop(RouteOrder order, RouteFlag stop) {
        // Always builds a new policy: the default flags plus the given one, in the given order.
        EnumBitSet<RouteFlag> stops = defaultStops.with(stop);
        return new WaitPolicy(defaultWaiting, false, stops, order, defaultPref);
    }

    public TransitionRules getPref() {
        return pref;
    }

    public WaitPolicy withReverse(boolean reverse) {
        if (this.reverse != reverse) {
            return new WaitPolicy(waiting, reverse, stops, order, pref);
        } else {
            return this;
        }
    }

    public boolean hasStop(RouteFlag stop) {
        return stops.hasElement(stop);
    }

    /**
     * Устанавливает время ожидания и флаг STOP_EARLY
     */
    public WaitPolicy withWaiting(float waiting) {
        final RouteFlag stop = RouteFlag.STOP_EARLY;
        // Also adds STOP_EARLY, so a policy set this way always stops early. It returns this only
        // when both the time and the flag are already in place. Example: waiting 3 without
        // STOP_EARLY gives a new policy with waiting 3 and STOP_EARLY.
        if (this.waiting != waiting || !stops.hasElement(stop)) {
            return new WaitPolicy(waiting, reverse, stops.with(stop), order, pref);
        } else {
            return this;
        }
    }

    public WaitPolicy withStop(RouteFlag stop) {
        if (!stops.contains(stop)) {
            return new WaitPolicy(waiting, reverse, stops.with(stop), order, pref);
        } else {
            return this;
        }
    }

    public WaitPolicy withOrder(RouteOrder order) {
        if (this.order != order) {
            return new WaitPolicy(waiting, reverse, stops, order, pref);
        } else {
            return this;
        }
    }

    public EnumBitSet<RouteFlag> getStops() {
        return stops;
    }

    /**
     * @return the order
     */
    public RouteOrder getOrder() {
        return order;
    }

    public StartMode getStartMode() {
        // STOP_EARLY selects the START mode; every other policy uses DEFAULT.
        return hasStop(RouteFlag.STOP_EARLY) ? StartMode.START : StartMode.DEFAULT;
    }

    /**
     * @return the waiting
     */
    public float getWaiting() {
        return waiting;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WaitPolicy other = (WaitPolicy) obj;
        if (waiting != other.waiting)
            return false;
        if (reverse != other.reverse)
            return false;
        if (!stops.equals(other.stops))
            return false;
        if (order != other.order)
            return false;
        return pref.equals(other.pref);
    }

    /**
     * @return the reverse
     */
    public boolean isReverse() {
        return reverse;
    }

    public boolean hasWaiting() {
        // Only a positive time counts; zero or a negative value means no waiting.
        return waiting > 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Usual 31-based combination over all five fields; 1231 and 1237 are the standard Boolean
        // hash values for true and false.
        result = prime * result + Float.floatToIntBits(waiting);
        result = prime * result + (reverse ? 1231 : 1237);
        result = prime * result + stops.hashCode();
        result = prime * result + order.hashCode();
        result = prime * result + pref.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Shows only the waiting time, not the flags, order or rules.
        return "Info: waiting=" + waiting;
    }
}
