/*
 * Keeps a registry of Target lanes for this controller. It applies changes to single lanes and
 * tells connected info-server clients only when the lane reports that something changed. onWaits
 * and onCars send the request to the remote dispatcher when a client connection exists, and
 * otherwise apply it locally through setItemProperty and setItemPart. Adding, replacing, removing
 * and clearing change the contents, inside the object lock where the code takes it. Listeners and
 * clients are then notified after the lock through fireAdded, fireRemoved and fireChanged. A null
 * server or a server without clients skips every broadcast.
 */
package accessory;

import app.railway.control.Aspect;
import app.railway.control.AbstractBlockListener;
import app.railway.control.Combiner;
import app.railway.control.EventDispatcher;
import app.railway.control.GroupSide;
import app.railway.control.SegmentProperty;
import app.railway.control.SpanSet;
import app.railway.control.Target;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.InterfaceSlot;
import app.station.listeners.CarListener;
import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractLaneRegistry extends AbstractItemCollection<Target, SegmentProperty, CarListener> implements RouteListener {
    private static Logger logger = Logger.getLogger(AbstractLaneRegistry.class.getName());

    public AbstractLaneRegistry(TaskHost taskHost) {
        super(taskHost);
    }

    @Override
    public final void onPlacement(InterfaceSlot interfaceSlot, Target laneHandle) {
    }

    @Override
    public final void setItemProperty(Target laneHandle, SpanSet span) {
        // A false return from trigger means nothing changed, so clients are not sent
        // LANE_WAITS_CHANGED.
        if (laneHandle.trigger(span)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendLaneEvent(laneHandle, MessageSubtype.LANE_WAITS_CHANGED, span);
            }
        }
    }

    @Override
    public final void setItemPart(Target laneHandle, CarList cars) {
        // The cars are broadcast only when releaseBlock reports a change.
        if (laneHandle.releaseBlock(cars)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendLaneValue(laneHandle, MessageSubtype.LANE_CARS_CHANGED, cars);
            }
        }
    }

    @Override
    public final void setItemSchedule(Target laneHandle, Aspect aspect, GroupSide dir) {
        // The signal broadcast carries the aspect and side that were passed in, and only after
        // setAspect accepts them.
        if (laneHandle.setAspect(aspect, dir)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendLaneSignal(laneHandle, aspect, dir);
            }
        }
    }

    @Override
    protected final void onPropertyChanged(Target laneHandle, SegmentProperty propertyKey, Object obj) {
        // Listeners are not iterated here. A PropertyChangeTask holding the listener set, the
        // lane, the key and the new value is handed to EventDispatcher.execute.
        EventDispatcher.execute(new PropertyChangeTask(this, getListeners(), laneHandle, propertyKey, obj));
        logger.finer("Lane definition changed.");
    }

    @Override
    public final boolean canAdd(Target laneHandle) {
        boolean addIfAbsent;
        // Adding the lane and binding it to this registry with setSwitch happen together under the
        // lock. No other synchronized caller can see the lane listed but unbound. fireAdded runs
        // after the lock is released, so listener and client callbacks do not hold it.
        synchronized (this) {
            addIfAbsent = addIfAbsent(laneHandle);
            if (addIfAbsent) {
                laneHandle.setSwitch(this);
            }
        }
        if (addIfAbsent) {
            fireAdded(laneHandle);
        }
        return addIfAbsent;
    }

    @Override
    public final boolean canEnter(Target laneHandle, Combiner<Target, SpanSet> combiner) {
        if (laneHandle.checkRule(combiner)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                // Clients receive the lane's safety value after checkRule succeeds, not the
                // combiner that was passed in.
                server.getClientManager().sendLaneEvent(laneHandle, MessageSubtype.LANE_WAITS_CHANGED, laneHandle.getSafety());
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean canLeave(Target laneHandle, AbstractBlockListener selector) {
        if (laneHandle.removeListener(selector)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                // Clients receive the lane's whole block after the listener is removed.
                server.getClientManager().sendLaneValue(laneHandle, MessageSubtype.LANE_CARS_CHANGED, laneHandle.getBlock());
            }
            return true;
        }
        return false;
    }

    protected final void fireAdded(Target laneHandle) {
        Iterator<CarListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onItemAdded(this, laneHandle);
        }
        logger.finer("Lane added.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendAdd(getController(), laneHandle);
        }
    }

    @Override
    public final void onWaits(Target laneHandle, SpanSet span) {
        // With a client connection, the request goes out as a SET_LANE_WAITS message and nothing
        // is changed locally here. Without one, it is applied directly.
        ClientConnection connection = getConnection();
        if (connection != null) {
            connection.getDispatcher().sendLaneEvent(laneHandle, MessageSubtype.SET_LANE_WAITS, span);
        } else {
            setItemProperty(laneHandle, span);
        }
    }

    @Override
    public final void onCars(Target laneHandle, CarList cars) {
        // Uses the same remote-or-local split as onWaits, with SET_LANE_CARS and setItemPart.
        ClientConnection connection = getConnection();
        if (connection != null) {
            connection.getDispatcher().sendLaneValue(laneHandle, MessageSubtype.SET_LANE_CARS, cars);
        } else {
            setItemPart(laneHandle, cars);
        }
    }

    /**
     * Replaces the contents with the given collection. The old contents are kept as a snapshot and
     * cleared, then each entry is re-added. An entry that addIfAbsent refuses, such as a
     * duplicate, is collected as rejected and later disposed. For example, [a, b, a] keeps a and
     * b, disposes the second a and returns it. The old snapshot goes to filterNew, and whatever
     * that returns is disposed.
     */
    @Override
    public final ImmutableList2<Target> filter(Collection<Target> collection) {
        List<Target> rejected;
        List<Target> removed;
        synchronized (this) {
            ImmutableList2<Target> all = getAll();
            clearAll();
            // The rejected list is created lazily, so it stays null when every entry is accepted.
            rejected = null;
            for (Target laneHandle : collection) {
                if (addIfAbsent(laneHandle)) {
                    laneHandle.setSwitch(this);
                    continue;
                }
                if (rejected == null) {
                    rejected = ListFactory.newList();
                }
                rejected.add(laneHandle);
            }
            removed = filterNew(all);
        }
        // Disposal and fireChanged happen after the lock is released.
        if (rejected != null) {
            disposeAll(rejected);
        }
        disposeAll(removed);
        fireChanged();
        return ImmutableList2.copyOf(rejected);
    }

    protected final void fireRemoved(Target laneHandle) {
        Iterator<CarListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onItemRemoved(this, laneHandle);
        }
        logger.finer("Lane removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendRemove(getController(), laneHandle);
        }
    }

    @Override
    public final void clear() {
        // The snapshot is taken before clearing so that each former lane can still be disposed.
        ImmutableList2<Target> all = getAll();
        clearAll();
        disposeAll(all);
        fireChanged();
    }

    @Override
    public final boolean remove(Target laneHandle) {
        Target trackSignal;
        synchronized (this) {
            // Removal goes by name. A different Target with the same name is removed and disposed,
            // listeners are told about laneHandle, and the method returns false. It returns true
            // only when the removed instance is laneHandle itself.
            trackSignal = removeByName(laneHandle.getName());
        }
        if (trackSignal != null) {
            trackSignal.dispose();
            fireRemoved(laneHandle);
        }
        return trackSignal == laneHandle;
    }

    @Override
    protected final MessageCategory getController() {
        // LANE is the category passed with sendAdd, sendRemove and sendSet.
        return MessageCategory.LANE;
    }

    protected final void fireChanged() {
        Iterator<CarListener> it = getListeners().iterator();
        while (it.hasNext()) {
            // A whole-registry change is reported to each listener through onAdded with the
            // registry itself, not a single lane.
            it.next().onAdded(this);
        }
        logger.finer("Lanes changed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendSet(getController(), this);
        }
    }
}
