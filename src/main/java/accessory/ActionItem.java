/*
 * Implements a route-like action item whose state lives in the inherited property holder under
 * BlockProperty keys. Each setter goes through updateProperty and each getter reads back with
 * getPropertyAs, so the stored values are the only state besides a version counter. That counter
 * is reported as the order. isAvailable replaces it and, only when the value really changes, posts
 * a ChangeTask through EventDispatcher to the item's listener set. The constructor seeds options,
 * active flag, condition and items with defaults, so the getters return those values until a
 * setter replaces them.
 */
package accessory;

import app.railway.control.ActionItems;
import app.railway.control.ActionType2;
import app.railway.control.BlockProperty;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.Route;
import app.railway.control.SignalHandler;
import app.railway.control.SpeedSource;
import app.railway.control.TrackObjectType;
import app.station.listeners.AccessoryListener;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ActionItem
        extends AbstractPropertyHolder<Route, BlockProperty, AccessoryListener, ElementListener>
        implements Route {

    @Override
    public final SignalHandler getHandler() {
        return getPropertyAs(BlockProperty.CONDITION, SignalHandler.class);
    }

    @Override
    public final ActionItems getActionItems() {
        return getPropertyAs(BlockProperty.ITEMS, ActionItems.class);
    }

    @Override
    public final EnumBitSet<ActionType2> getOptions() {
        // getPropertyAs with the raw EnumBitSet.class is converted unchecked to
        // EnumBitSet<ActionType2>; the value is whatever setOptions or the constructor stored.
        return getPropertyAs(BlockProperty.OPTIONS, EnumBitSet.class);
    }

    @Override
    public final int getOrder() {
        // Returns the value last stored by isAvailable, or 0 before the first call.
        return version.get();
    }

    @Override
    public final void setActionItems(final ActionItems items) {
        updateProperty(BlockProperty.ITEMS, items);
    }

    @Override
    public final void setId(final ElementId id) {
        updateProperty(BlockProperty.ID, id);
    }

    @Override
    public final boolean isAvailable(final int version) {
        // The parameter shadows the field, hence this.version; getAndSet swaps in the new value
        // and compares it with the old one. Stored 3, called with 5: changed is true and 5 is
        // kept; called with 5 again: false.
        final boolean changed = this.version.getAndSet(version) != version;
        if (changed) {
            // Notifies listeners only on a real change, so repeated calls with the same version
            // send no event.
            this.self();
        }
        return changed;
    }

    @Override
    public final void setName(final String name) {
        updateProperty(BlockProperty.NAME, name);
    }

    @Override
    public final void setDescription(final String description) {
        updateProperty(BlockProperty.DESCRIPTION, description);
    }

    /**
     * The action registry this action reports to (null: none).
     */
    @Override
    public final void addListener(final ElementListener manager) {
        setOwner(manager);
    }

    @Override
    public final void setComment(final String comment) {
        updateProperty(BlockProperty.COMMENT, comment);
    }

    @Override
    public final void setHandler(final SignalHandler handler) {
        updateProperty(BlockProperty.CONDITION, handler);
    }

    @Override
    public final void setOptions(final EnumBitSet<ActionType2> options) {
        updateProperty(BlockProperty.OPTIONS, options);
    }

    @Override
    public final boolean isOn() {
        return this.getBooleanProperty(BlockProperty.ACTIVE);
    }

    @Override
    public final void setOn(final boolean active) {
        updateBoolean(BlockProperty.ACTIVE, active);
    }

    @Override
    public final void start() {
        // The cast gives the null argument the SpeedSource type used for overload resolution; stop
        // does the same for detach.
        attachSpeedSource((SpeedSource) null);
    }

    @Override
    public final void stop() {
        detachSpeedSource((SpeedSource) null);
    }

    @Override
    public final TrackObjectType getOwner() {
        // Always ACTION, whatever owner was stored through addListener.
        return TrackObjectType.ACTION;
    }

    protected final void self() {
        // Wraps this item and the current listener set in a ChangeTask, which calls onAdded on
        // each listener when the dispatcher runs it.
        EventDispatcher.execute(
                new ChangeTask(this, getListenerSet())
        );
    }

    protected ActionItem(final String id, final String name, final boolean active) {
        super(id, name, BlockProperty.ITEMS);
        // Defaults: route options, the given active flag, the null handler as condition and an
        // empty item list.
        this.putRawProperty(BlockProperty.OPTIONS, Route.ROUTE_TYPE);
        this.putRawBoolean(BlockProperty.ACTIVE, active);
        this.putRawProperty(BlockProperty.CONDITION, SignalHandler.NULL_HANDLER);
        this.putRawProperty(BlockProperty.ITEMS, ActionItems.EMPTY);
    }
    
    /**
     * Version counter shared by getOrder and isAvailable; atomic so that swap and compare happen
     * in one step.
     */
    private final AtomicInteger version = new AtomicInteger();

}
