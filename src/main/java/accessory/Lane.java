/*
 * An immutable value for one way between lanes. create builds it from a route search, and locked()
 * returns a copy marked as reserved. EMPTY, with its null owner, stands for "no way". isEmpty,
 * isRetryable and isVirtual are all derived from the owner, the item list and the reserved flag,
 * and LaneManager relies on them to decide what to reserve and what to free.
 */
package accessory;

import app.railway.control.GroupSide;
import app.railway.control.PendingAction;
import app.railway.control.RouteUtil;
import app.railway.control.Target;
import app.railway.control.TrackPosition2;
import app.railway.control.TrackRoute;
import app.railway.control.TurnDirection;
import app.util.DequeList;
import c.a.m.e.node.GroupNode2;

/**
 * The way of a car from its lane into the next one: the lane it leads to (the owner), the
 * direction the car travels there, the accessory states that make the way, and the turn the car
 * signals. EMPTY means there is no way.
 */
public final class Lane {

    /**
     * EMPTY has a null owner, so isEmpty is true for it; locked() hands it back unchanged, so it
     * can never become reserved.
     */
    public static final Lane EMPTY = new Lane(null, GroupSide.NONE, TrackRoute.EMPTY, TurnDirection.NONE);

    private final Target owner;
    private final GroupSide direction;
    private final TrackRoute items;
    private final TurnDirection turn;
    /** Whether the accessories of the way are reserved for the car (LaneManager). */
    private final boolean locked;

    /**
     * Ways start unreserved; only locked() produces an instance with the flag set.
     */
    private Lane(Target owner, GroupSide direction, TrackRoute items, TurnDirection turn) {
        this(owner, direction, items, turn, false);
    }

    private Lane(Target owner, GroupSide direction, TrackRoute items, TurnDirection turn, boolean locked) {
        this.owner = owner;
        this.direction = direction;
        this.items = items;
        this.turn = turn;
        this.locked = locked;
    }

    /**
     * @return this way with its accessories reserved for the car
     */
    public Lane locked() {
        // An already reserved way comes back as the same object. Otherwise a new object is made,
        // and LaneManager detects replaced ways by identity (paths.get(car) != path).
        return locked || isEmpty() ? this : new Lane(owner, direction, items, turn, true);
    }

    /**
     * @return whether the accessories of the way are reserved for the car
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @return whether a reservation of the way may be tried (again)
     */
    public boolean isRetryable() {
        // EMPTY gives false, an unreserved found way gives true, and its locked() copy gives
        // false, so LaneManager.reserveRoute stops trying it.
        return !isEmpty() && !locked;
    }

    /**
     * @return whether the way leads straight into the next lane, without accessories between
     */
    public boolean isVirtual() {
        // EMPTY counts as not virtual even if its item list is empty, because a virtual way needs
        // an owner.
        return !isEmpty() && items.isEmpty();
    }

    /**
     * @return the first accessory action of the way (the first turnout in sight), or null
     */
    public PendingAction getPendingAction() {
        return items.isEmpty() ? null : items.itemAt(0);
    }

    /**
     * Searches the way from a position (lane and the side it is left at) to the next position
     * (lane and the direction taken there). No way gives EMPTY.
     */
    public static Lane create(TrackPosition2 from, TrackPosition2 to, TurnDirection turn) {
        // pending is handed to the route search to collect the accessory actions along the route;
        // the returned node is only tested for null.
        DequeList<PendingAction> pending = DequeList.empty();
        GroupNode2 node = RouteUtil.findRouteNode(from.getTrack(), from.getMode(), to.getTrack(), to.getMode(), pending);
        if (node == null) {
            return EMPTY;
        }
        // Owner and direction come from the target position, not the start; turn is kept as given.
        return new Lane(to.getTrack(), to.getMode(), TrackRoute.of(pending), turn);
    }

    public boolean isEmpty() {
        return owner == null;
    }

    /**
     * @return the lane this way leads into
     */
    public Target getOwner() {
        return owner;
    }

    /**
     * The same owner as getOwner.
     */
    public Target getNextSignal() {
        return owner;
    }

    public String getName() {
        // An empty name for EMPTY spares callers a null check.
        return owner == null ? "" : owner.getName();
    }

    /**
     * @return the direction the car travels in the lane it enters
     */
    public GroupSide getDirection() {
        return direction;
    }

    public TrackRoute getItems() {
        return items;
    }

    /**
     * @return the turn the car signals on this way
     */
    public TurnDirection getSide() {
        return turn;
    }

    @Override
    public String toString() {
        // For example, "<name> at <direction> <items>", or "no lane" for EMPTY.
        return isEmpty() ? "no lane" : getName() + " at " + direction + " " + items;
    }
}
