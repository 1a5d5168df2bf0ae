package accessory;

import app.railway.control.AccessoryResetMode;
import app.railway.control.Controller;
import app.railway.control.ItemManager;
import app.railway.control.ItemProperty2;
import app.railway.control.PendingAction;
import app.railway.control.RequestHandler;
import app.railway.control.RollingStock;
import app.railway.control.Scheduler;
import app.flow.path.RouteListener;
import app.util.ImmutableList2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A track route moves between inactive and active through setActive calls and through a release
 * feedback and an activate feedback. Activation first has the RouteListener take the route's items
 * (tryRemove, then tryAdd), then applies the state through the owning ItemManager or setEnabled,
 * and then runs the pending actions through pendingTask. Deactivation cancels that task, hands the
 * items back with onAdded and can reset the outputs after a delay. Two adapters watch the current
 * feedbacks and items, and property changes move them to the new values before the superclass
 * notifies its listeners.
 */
public class TrackRoute extends AbstractTrackRoute {
    private static Logger log = Logger.getLogger(TrackRoute.class.getName());

    /**
     * This holder runs the route's pending actions on the scheduler, and deactivate cancels it.
     */
    private final RequestHandler pendingTask = new AlwaysSetHolder(this, null);
    private final AccessoryEventAdapter accessoryMonitor;
    private final BlockEventAdapter itemMonitor;

    public TrackRoute(String name, String description) {
        super(name, description);

        this.accessoryMonitor = new AccessoryEventAdapter(new FeedbackListenerAdapter(this));
        this.itemMonitor = new BlockEventAdapter(new FeedbackAdapter(this));
    }

    private void handleTrackChange(RollingStock oldFeedback, RollingStock feedback) {
        accessoryMonitor.swap(oldFeedback, feedback);
    }

    private void handleItemsChange(app.railway.control.TrackRoute oldItems, app.railway.control.TrackRoute newItems) {
        if (itemMonitor.updateBoth(oldItems, newItems, null) && log.isLoggable(Level.FINER)) {
            log.finer("Accessories changed for track route " + getName());
        }
    }

    private void sendItems(Iterable<PendingAction> items) {
        RouteListener connector = getRouteListener();

        if (connector != null) {
            connector.onAdded(items);
        }
    }

    private boolean checkItems(Iterable<PendingAction> items) {
        RouteListener connector = getRouteListener();

        // tryAdd is attempted only after tryRemove succeeds; without a RouteListener, activation
        // always fails.
        if (connector == null || !connector.tryRemove(items)) {
            return false;
        }
        return connector.tryAdd(items);
    }

    private void applyRouteState(boolean active) {
        ItemManager owner = this.owner;

        // Without an owning ItemManager the route sets its own enabled flag; otherwise the manager
        // applies the state for it.
        if (owner == null) {
            setEnabled(active);

        } else {
            owner.setItemState(this, active);
        }
    }

    private boolean updateState(boolean active) {
        app.railway.control.TrackRoute items = getItems();

        // Activation can fail and then leaves the state untouched, whereas deactivation always
        // returns the items and succeeds.
        if (active) {
            if (!checkItems(items)) {
                return false;
            }
        } else {
            sendItems(items);
        }
        applyRouteState(active);

        return  true;
    }

    void handleFeedback(RollingStock feedback, boolean changed) {
        RollingStock releaseFeedback = getReleaseFeedback();
        RollingStock activateFeedback = getActivateFeedback();
        boolean enabled = isActive();
        // 0: nothing, 1: release, 2: request the items again, 3/4: activate
        int mode = 0;

        // Examples: active, release feedback changed gives 1 (deactivate); inactive, release
        // feedback unchanged and activate feedback reversed gives 3; inactive, changed, and both
        // feedbacks the same object gives 2; activate feedback changed while inactive, with the
        // release feedback absent or not reversed, gives 4.
        if (releaseFeedback == feedback) {
            if (enabled) {
                if (changed) {
                    mode = 1;
                }
            } else if (!changed) {
                if (activateFeedback != null && activateFeedback.isReversed()) {
                    mode = 3;
                }
            } else if (releaseFeedback == activateFeedback) {
                mode = 2;
            }
        } else if (activateFeedback == feedback && changed && !enabled) {
            if (releaseFeedback == null || !releaseFeedback.isReversed()) {
                mode = 4;
            }
        }
        switch (mode) {
        case 0:
            return;

        case 1:
            deactivate();

            if (log.isLoggable(Level.FINER)) {
                log.finer("Route '" + getName() + "' released by release feedback " + feedback.getName());
            }
            break;

        case 2:
            scheduleActivation();
            break;

        case 3:
            activate();

            if (log.isLoggable(Level.FINER)) {
                log.finer("Route '" + getName() + "' activated by release feedback " + feedback.getName());
            }
            break;

        case 4:
            activate();

            if (log.isLoggable(Level.FINER)) {
                log.finer("Route '" + getName() + "' activated by activate feedback " + feedback.getName());
            }
        }
    }

    void onActivateFeedback(Controller comp) {
        app.railway.control.TrackRoute items = getItems();

        // The items are handed back only when this controller belongs to the route, and that
        // controller is left out of them.
        if (items.contains(comp)) {
            sendItems(items.without(comp));
        }
    }

    @Override
    protected void firePropertyChanged(ItemProperty2 property, Object value) {
        if (property.isFeedbackType()) {
            // The value is the previous feedback and the current one is read back from the
            // property, so the monitor moves from the old sensor to the new one.
            handleTrackChange((RollingStock)value, getPropertyAs(property, RollingStock.class));

        } else if (property == ItemProperty2.ITEMS) {
            app.railway.control.TrackRoute oldItems = (app.railway.control.TrackRoute)value;

            handleItemsChange(oldItems, getItems());

            // On an active route, changing the items returns the old items to the listener and
            // marks the route inactive, so the new items are not held until the route is activated
            // again.
            if (isActive()) {
                sendItems(oldItems);
                applyRouteState(false);
            }
        }
        // The superclass notifies only after the adapters have been moved to the new values.
        super.firePropertyChanged(property, value);
    }

    void onReleaseFeedback(Controller comp) {
        app.railway.control.TrackRoute items = getItems();

        // The items are handed back only when this controller belongs to the route, after the
        // controller's value is updated.
        if (items.contains(comp)) {
            sendItems(items.updateValue(comp));
        }
    }

    @Override
    public void dispose() {
        // Deactivating first returns the held items before the adapters stop listening.
        if (isActive()) {
            deactivate();
        }
        accessoryMonitor.clearListeners();
        itemMonitor.clearListeners();

        super.dispose();
    }

    protected void deactivate() {
        if (!isActive()) {
            return;
        }

        pendingTask.cancel();

        updateState(false);

        // With RESET_INITIAL, a RefreshRunnable is scheduled 250 ms later, or outputs are reset
        // immediately when no scheduler exists.
        if (getOptions().hasElement(AccessoryResetMode.RESET_INITIAL)) {
            Scheduler exec = getScheduler();

            if (exec != null) {
                exec.schedule(new RefreshRunnable(this), 250L);

            } else {
                resetOutputs();
            }
        }
    }

    void clearIfOwned(RollingStock feedback) {
        if (feedback == getReleaseFeedback()) {
            setActivateFeedback((RollingStock) null);
        }
        if (feedback == getActivateFeedback()) {
            setReleaseFeedback(null);
        }
    }

    @Override
    public void setActive(boolean on) {
        // Repeating the current state does nothing; activate and deactivate also check this on
        // their own.
        if (isActive() == on) {
            return;
        }

        if (on) {
            activate();

        } else {
            deactivate();
        }
    }

    protected void activate() {
        if (isActive()) {
            return;
        }

        // The actions are scheduled only after the listener has accepted the items and the state
        // has been applied.
        if (updateState(true)) {
            scheduleActivation();
        }
    }

    public void scheduleActivation() {
        ImmutableList2<PendingAction> items = getItems().getItems();

        pendingTask.execute(getScheduler(), items);
    }

    public void resetOutputs() {
        // Only actions whose target is free are reset.
        for (PendingAction action : getItems()) {
            if (action.isFree()) {
                action.reset();
            }
        }
    }
}
