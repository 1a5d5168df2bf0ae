/*
 * Keeps the booster table and the per-interface address controls in step. canAdd, remove and
 * filter change the list under the manager's lock. Outside the lock they register or drop the
 * booster's addresses with its interface's ActionQueue, dispose removed boosters, and notify table
 * listeners and clients. Mode and status requests go to the server when a client connection
 * exists. Otherwise they are applied locally through putRecord and putRecordTarget, which
 * broadcast only when the booster reports a change. Property events are handed to EventDispatcher
 * instead of being delivered in place.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.AccessoryProperty;
import app.railway.control.Address;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.ControlType;
import app.railway.control.EventDispatcher;
import app.railway.control.PowerReading;
import app.station.listeners.TableListener;

import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * BoosterManager handles the list of boosters (the layout's AccessoryTable). As with
 * BlockManager, a client forwards requests to its server, while the server (or a stand-alone
 * layout) applies them and passes the changes on to its listeners and connected clients.
 */
public class BoosterManager extends AbstractItemCollection<Block2, AccessoryProperty, TableListener>
        implements BoosterListener {
    private static Logger log = Logger.getLogger(BoosterManager.class.getName());

    /**
     * Maps interfaces and addresses to the boosters' ActionQueue controls; it is emptied together
     * with the list in filter and clear.
     */
    private final ItemFactory registry;

    public BoosterManager(TaskHost host) {
        super(host);
        this.registry = new ItemFactory(this, ControlType.BOOSTERS, this);
    }

    /**
     * Creates a new booster object; the server's boosters follow their feedback.
     */
    @Override
    public Block2 newKey(String id, String name) {
        return new FeedbackRelay(id, name);
    }

    @Override
    public final ActionQueue findAccessory(ControlInterface unit) {
        return registry.getByInterface(unit);
    }

    /**
     * Adds a booster if its name is free and the licence count allows it.
     */
    @Override
    public final boolean canAdd(Block2 booster) {
        boolean added;
        // The lock covers only the list change and the owner assignment; queue updates and
        // notifications run after it is released, so listeners are not called while the manager's
        // monitor is held.
        synchronized (this) {
            added = addIfAbsent(booster);
            if (added) {
                ((Booster) booster).setOwner(this);
            }
        }
        if (added) {
            ActionQueue queue = registry.getFor(booster);
            // When getFor finds no control for the booster, its address is not registered
            // anywhere.
            if (queue != null) {
                queue.addAddresses(booster, booster.getAssignment());
            }
            notifyBoosterAdded(booster);
        }
        return added;
    }

    @Override
    public final boolean remove(Block2 booster) {
        Block2 item;
        synchronized (this) {
            // Removal goes by name, so a different instance with the same name is also removed,
            // disposed and announced; the method then returns false because item is not booster.
            item = removeByName(booster.getName());
        }
        if (item != null) {
            ActionQueue queue = registry.getFor(item);
            if (queue != null) {
                queue.removeAddresses(item, item.getAssignment());
            }
            ((Booster) item).dispose();
            notifyBoosterRemoved(item);
        }
        return item == booster;
    }

    /**
     * The booster reports its previous address; its control moves to the current one.
     */
    @Override
    public final void onAddressChanged(Address old, Block2 booster) {
        // The old address and the booster's current assignment let the registry drop the entry at
        // the former address and add one at the new address.
        registry.updateAddresses(old, booster.getAssignment(), booster);
    }

    /**
     * The booster reports its previous interface slot.
     */
    @Override
    public final void onInterfaceChanged(InterfaceSlot slot, Block2 booster) {
        registry.moveItem(slot, booster);
    }

    /**
     * A client asks the server; otherwise the reading is applied here.
     */
    @Override
    public final void onModeChanged(Block2 booster, PowerReading mode) {
        // A non-null connection means this manager runs as a client; the reading goes to the
        // server and is not applied locally.
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBoosterEvent(booster, MessageSubtype.SET_BOOSTER_DIAGNOSTICS, mode);
        } else {
            putRecord(booster, mode);
        }
    }

    /**
     * A client asks the server; otherwise the status is applied here.
     */
    @Override
    public final void onStateChanged(Block2 booster, BoosterStatus state) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendAttribute(MessageCategory.BOOSTER, booster.getName(),
                    MessageSubtype.SET_BOOSTER_STATUS, state);
        } else {
            putRecordTarget(booster, state);
        }
    }

    /**
     * Applies a reading; clients hear of it only when it changed.
     */
    @Override
    public final void putRecord(Block2 entry, PowerReading reading) {
        if (entry.acceptsReading(reading)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendBoosterEvent(entry,
                        MessageSubtype.BOOSTER_DIAGNOSTICS_CHANGED, reading);
            }
        }
    }

    /**
     * Applies a status; clients hear of it only when it changed.
     */
    @Override
    public final void putRecordTarget(Block2 entry, BoosterStatus status) {
        if (entry.hasStatus(status)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendAttribute(MessageCategory.BOOSTER, entry.getName(),
                        MessageSubtype.BOOSTER_STATUS_CHANGED, status);
            }
        }
    }

    /**
     * Replaces the whole list; boosters rejected by addIfAbsent are disposed and returned.
     */
    @Override
    public final ImmutableList2<Block2> filter(Collection<Block2> list) {
        // Created only when the first booster is refused, so a call in which every booster is
        // accepted allocates no list.
        List<Block2> rejected = null;
        List<Block2> dropped;
        synchronized (this) {
            // Snapshot of the old contents, handed to filterNew after the rebuild to obtain the
            // boosters that are disposed as dropped.
            ImmutableList2<Block2> old = getAll();
            clearAll();
            // The address controls are emptied along with the list, so every accepted booster is
            // registered afresh below and no old address entry survives.
            registry.clearItems();
            for (Block2 b : list) {
                // A booster refused by addIfAbsent, such as a second one with an already-used
                // name, is collected as rejected and never gets this manager as owner.
                if (addIfAbsent(b)) {
                    ((Booster) b).setOwner(this);
                    ActionQueue queue = registry.getFor(b);
                    if (queue != null) {
                        queue.addAddresses(b, b.getAssignment());
                    }
                } else {
                    if (rejected == null) {
                        rejected = ListFactory.newList();
                    }
                    rejected.add(b);
                }
            }
            dropped = filterNew(old);
        }
        // Disposal and all notifications happen after the lock is released.
        if (rejected != null) {
            disposeAll(rejected);
        }
        disposeAll(dropped);
        // Listeners get a single onChanged for the whole replacement instead of separate added and
        // removed events, and clients receive the full set through sendSet.
        for (TableListener l : getListeners()) {
            l.onChanged(this);
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendSet(getController(), this);
        }
        return ImmutableList2.copyOf(rejected);
    }

    @Override
    public final void clear() {
        // The old list is read before clearAll so that its boosters can still be disposed
        // afterwards; unlike filter, nothing is sent to clients.
        List<Block2> items = getAll();
        clearAll();
        registry.clearItems();
        disposeAll(items);
        for (TableListener l : getListeners()) {
            l.onChanged(this);
        }
    }

    @Override
    protected void onPropertyChanged(Block2 booster, AccessoryProperty property, Object value) {
        // The listener calls for a property change are wrapped in an AccessoryEventTask and handed
        // to EventDispatcher.execute rather than made directly.
        EventDispatcher.execute(new AccessoryEventTask(this, getListeners(), booster, property, value));
    }

    /**
     * Local table listeners are told first, then clients, but only when a server with clients
     * exists.
     */
    protected final void notifyBoosterAdded(Block2 item) {
        for (TableListener l : getListeners()) {
            l.onAdded(this, item);
        }
        log.finer("Booster added.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendAdd(MessageCategory.BOOSTER, item);
        }
    }

    protected final void notifyBoosterRemoved(Block2 item) {
        for (TableListener l : getListeners()) {
            l.onRemoved(this, item);
        }
        log.finer("Booster removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendRemove(MessageCategory.BOOSTER, item);
        }
    }

    @Override
    protected final MessageCategory getController() {
        return MessageCategory.BOOSTER;
    }
}
