/*
 * Applies, checks and reverts the track states held by chains of PendingAction entries in response
 * to route events. tryAdd applies each entry in turn and hands the entries applied so far to
 * onAdded on failure. tryRemove only checks that every entry accepts the state, and onChanged
 * passes the hub's SET_ACCESSORY_ALWAYS option to every entry. onRemoved turns tracks that are
 * still ACTIVE to INACTIVE. The state-changing methods synchronize on this controller, so nested
 * calls such as collectPassable to onAdded re-enter the same lock.
 */
package app.flow.path;

import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.ControlOption2;
import app.railway.control.Hub;
import app.railway.control.PendingAction;
import app.station.listeners.ControlListener;
import app.util.DequeList;

public class ActivationController implements RouteListener {

    /**
     * Matches tracks by reference (==), not equals; an empty iterable gives false.
     */
    private boolean containsState(Iterable<PendingAction> conn,
            Controller jp) {
        for (PendingAction item : conn) {
            if (item.getTrack() == jp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hub whose route option collection backs isEnabled.
     */
    private final Hub context;

    public ActivationController(Hub context) {
        this.context = context;
    }

    @Override
    public final synchronized void onAdded(Iterable<PendingAction> routes) {
        for (PendingAction action : routes) {
            action.isActive();
        }
    }

    public final boolean isEnabled(ControlOption2 opt) {
        return context.getRouteClass().contains(opt);
    }

    /**
     * Risk listens to the tracks of a chain that is not (fully) applied, so a track's release wakes
     * it. With all set, entries are applied in order and each success detaches risk from its track;
     * the first failure stops the loop. Otherwise every entry from the first failure on attaches
     * risk. Rolled back entries attach it again.
     */
    public synchronized boolean tryApply(Iterable<PendingAction> chain,
            ControlListener risk, boolean all, boolean needActive) {
        // count is the number of leading entries applied, which the rollback loop revisits. For
        // example, in a chain of four where the third fails in all mode, count is 2, so entries
        // one and two are revisited before the break.
        boolean success = true;
        int count = 0;
        if (all) {
            for (PendingAction state : chain) {
                if (state.applyState(needActive)) {
                    count++;
                    state.getTrack().removeListener(risk);
                } else {
                    success = false;
                    break;
                }
            }
        } else {
            for (PendingAction state : chain) {
                // Once success is false, the short-circuit skips applyState, so every later entry
                // only attaches risk without being applied.
                if (success && state.applyState(needActive)) {
                    count++;
                } else {
                    state.getTrack().addListener(risk);
                    success = false;
                }
            }
        }
        if (success) {
            return true;
        } else if (count > 0) {
            // roll back the entries that were applied
            for (PendingAction state : chain) {
                state.isActive();
                state.getTrack().addListener(risk);
                count--;
                if (count == 0) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Stops at the first entry that rejects; an empty chain yields true.
     */
    public final boolean allAccept(Iterable<PendingAction> chain,
            boolean needActive) {
        for (PendingAction state : chain) {
            if (!state.checkState(needActive)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final synchronized void onRemoved(Iterable<PendingAction> chain) {
        for (PendingAction route : chain) {
            // Only entries reporting active are considered, and only a track currently ACTIVE is
            // switched, so tracks in other states are left untouched.
            if (route.isActive()) {
                Controller jp = route.getTrack();
                if (jp.getState() == AccessoryState.ACTIVE) {
                    jp.setState(AccessoryState.INACTIVE, true);
                }
            }
        }
    }

    /**
     * Successful entries are pushed to the front of conn, so conn holds them newest first. A
     * failed entry is tolerated when an earlier applied entry uses the same track; otherwise the
     * applied entries go to onAdded and the loop stops with false. Empty input returns true.
     */
    public final synchronized boolean collectPassable(
            Iterable<PendingAction> routes, final boolean active) {
        DequeList<PendingAction> conn = DequeList.empty();
        boolean result = true;
        for (PendingAction route : routes) {
            if (route.applyState(active)) {
                conn.addFirst(route);
            } else {
                if (!containsState(conn, route.getTrack())) {
                    onAdded(conn);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Calls release on every entry with no early stop.
     */
    public final void applyFlag(Iterable<PendingAction> routes,
            boolean required) {
        for (PendingAction route : routes) {
            route.release(required);
        }
    }

    @Override
    public final boolean tryAdd(Iterable<PendingAction> routes) {
        // Applies states with active set to false.
        return collectPassable(routes, false);
    }

    @Override
    public final void onChanged(Iterable<PendingAction> routes) {
        applyFlag(routes,
                isEnabled(ControlOption2.SET_ACCESSORY_ALWAYS));
    }

    @Override
    public final boolean tryRemove(Iterable<PendingAction> routes) {
        // Performs only the checkState pass, with active false.
        return allAccept(routes, false);
    }

}
