package app.flow.path;

import app.railway.control.Block;
import app.railway.control.Controller;
import app.railway.control.GroupSide;
import app.railway.control.PendingAction;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrackRoute;
import app.station.listeners.ControlListener;

/**
 * One reservation from `from` to `to`. It is waiting (listener registered, blocked), active (route
 * reserved) or neither. release relies on at most one of these flags being set.
 */
public final class PathItem {

    private final RouteReserver listener;
    private final SearchListener queue;
    private final ControlListener itemListener;

    private final boolean ready;
    private final Segment lane;
    private final Block from;
    private final Block to;
    private final boolean setAlways;

    /**
     * Volatile because onItemChanged can replace it with a rebuilt route.
     */
    private volatile TrackRoute path;

    private volatile boolean blocked;
    private boolean waiting;
    private boolean active;

    public PathItem(Segment lane, Block from, Block to, TrackRoute path,
                    boolean setAlways, boolean ready, SearchListener queue, RouteReserver listener) {
        super();
        this.lane = lane;
        this.from = from;
        this.to = to;
        this.path = path;
        this.setAlways = setAlways;
        this.ready = ready;
        this.queue = queue;
        this.listener = listener;
        this.itemListener = new ItemListener(this);
    }

    private TrackRoute buildPath() {
        final GroupSide fromSide = RouteUtils.getDirectionFor(from, lane);
        final GroupSide toSide = RouteUtils.getDirectionFor(to, lane);
        return RouteSearch.route(from, fromSide, to, toSide);
    }

    /**
     * Tries to reserve all resources for this item's path.
     * @return {@code true} if activated, {@code false} if blocked or already active
     */
    private synchronized boolean tryActivate() {
        // Once active, repeat calls return false without reserving again.
        if (active) return false;
        blocked = false;
        if (listener.tryApply(path, itemListener, waiting, ready)) {
            active = true;
            waiting = false;
            return true;
        } else {
            // Failure sets waiting, so a later release removes itemListener from each track of the
            // path.
            blocked = true;
            waiting = true;
            return false;
        }
    }

    /**
     * Applies the flag to the path and reserves the target; notifies the queue
     * on success, releases otherwise.
     */
    private void activateAndNotify() {
        listener.applyFlag(path, setAlways);
        if (listener.reserveItems(to, lane, path)) {
            SearchListener search = queue;
            if (search != null) {
                search.onResult(this);
            }
        } else {
            release();
        }
    }

    protected void onItemChanged(Controller controller) {
        // Reacts only while blocked and when the changed controller is free. The route is rebuilt
        // only when both the controller and `from` are switchable.
        if (blocked && controller.getReservation().isFree()) {
            if (controller.getItemType().isTurntableOrTransfer() && from.getType().isTurntableLike()) {
                path = buildPath();
            }
            tryAdvance();
        }
    }

    /**
     * Retries route reservation after an obstacle is cleared.
     * @return {@code true} if activation succeeded
     */
    boolean tryAdvance() {
        // canReserve is checked first, so a path that cannot be reserved leaves the state
        // untouched.
        if (listener.tryRemove(path) && tryActivate()) {
            activateAndNotify();
            return true;
        }
        return false;
    }

    /**
     * Releases all reservations or listeners held by this item.
     */
    public synchronized void release() {
        // Waiting is checked before active. In either case, after this call the item holds neither
        // listeners nor reservations.
        if (waiting) {
            for (PendingAction a : path) {
                a.getTrack().removeListener(itemListener);
            }
            waiting = false;
        } else if (active) {
            listener.onRemoved(path);
            active = false;
        }
    }

    public boolean ownsItem(Controller track) {
        for (PendingAction a : path) {
            if (a.getTrack() == track) return true;
        }
        return false;
    }

    public TrackRoute getPath() {
        return path;
    }

    /**
     * Tries to activate the path; if it is blocked, retries through {@link #tryAdvance()}.
     */
    public void schedule() {
        // If the first attempt fails, tryAdvance checks canReserve and may attempt the reservation
        // once more.
        if (tryActivate()) {
            activateAndNotify();
        } else {
            tryAdvance();
        }
    }

    @Override
    public String toString() {
        return "Path '" + from.getName() + "' -> '" + to.getName() + "', items=" + path + ", setAlways=" + setAlways;
    }

}
