/*
 * Keeps the set of wagons, links each one to an address-control block held in the wagons field,
 * and reports changes to the registered WagonListeners and, when any are connected, to the info
 * server's clients. Command methods such as setIndex, setFlag, setDirectionOf and setTarget
 * forward the request through the client connection when one exists. Otherwise they try a vehicle
 * task, and only when tryExecute returns false do they apply the change locally through the
 * matching set method, which also notifies info-server clients. Adding, replacing and bulk
 * filtering change the set under the object's lock, while disposal and listener events run after
 * the lock is released.
 */
package accessory;

import app.station.listeners.WagonItemListener;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.vehicle.action.ReleaseVehicle;
import app.vehicle.action.SetDecoderStep;
import app.vehicle.action.SetDirection;
import app.vehicle.action.SetFunction;
import app.vehicle.action.SetFunctionEnabled;
import app.vehicle.action.SetSpeedStep;
import app.vehicle.action.SetVehicleRegisterValue;
import app.railway.control.Address;
import app.railway.control.Attribute2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlItem;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.EventDispatcher;
import app.railway.control.NamedProperty;
import app.railway.control.SpeedSource;
import app.railway.control.TrackPosition;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.station.listeners.WagonListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds the wagons and reports their changes to listeners and to the info server's clients.
 */
public class WagonSet extends AbstractItemCollection<Wagon, WagonProperty, WagonListener> implements WagonObserver {

    private static Logger LOG = Logger.getLogger(WagonSet.class.getName());

    /**
     * Maps control interfaces to blocks of wagons and backs getBlocks, getBlock and getWagonLink;
     * it is built with this set passed in two argument positions.
     */
    private final ItemAddressControlManager<Wagon, CarCollection<Wagon>> wagons = new CountListener(this, ControlType.VEHICLES, this);

    public WagonSet(TaskHost host) {
        super(host);
    }

    /**
     * Adds the wagon only if it is not already present; a new wagon gets this set as owner and is
     * attached to its linked block when one exists. A refused wagon is left untouched and false is
     * returned.
     */
    private synchronized boolean attachWagon(Wagon wagon) {
        boolean result = addIfAbsent(wagon);
        if (result) {
            wagon.setOwner(this);
            ItemAddressControl context = getWagonLink(wagon);
            if (context != null) {
                context.attach(wagon);
            }
        }
        return result;
    }

    /**
     * Empties both the item list and the blocks; callers that must dispose the old wagons capture
     * getAll() before calling this.
     */
    private void resetWagons() {
        clearAll();
        wagons.clearItems();
    }

    @Override
    public final ImmutableList2<CarCollection<Wagon>> getBlocks() {
        return wagons.getItems();
    }

    @Override
    public Wagon create(String name, String category, boolean asLoco) {
        return new DefaultWagon(name, category, asLoco);
    }

    @Override
    public final CarCollection<Wagon> getBlock(ControlInterface command) {
        return wagons.getByInterface(command);
    }

    /**
     * Listeners are told first, then info-server clients. Only for a positive pin is each wagon
     * queued at that pin in every block handed the address and value; the result of isSpeedAllowed
     * is ignored here.
     */
    @Override
    public final void onAddressEvent(ControlInterface command, int pin, int address, int value) {
        for (WagonListener callback : getListeners()) {
            callback.onStateChanged(command, pin, address, value);
        }
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendConfigured(getController(), command, pin, address, value);
            }
        }
        if (pin > 0) {
            for (CarCollection<Wagon> block : getBlocks()) {
                for (Wagon wagon : block.getQueue(pin)) {
                    wagon.isSpeedAllowed(address, value);
                }
            }

        }
    }

    public final void attachTo(InterfaceSlot target, Wagon wagon) {
        wagons.moveItem(target, wagon);
    }

    public final void attachLayout(Address address, Wagon wagon) {
        wagons.updateAddresses(address, wagon.getAssignment(), wagon);
    }

    /**
     * Releases the wagon's decoder (as LocomotiveManager does for locomotives).
     */
    @Override
    public final void attach(Wagon wagon) {
        // With a client connection the release goes out as a RELEASE event under the wagon's name;
        // otherwise a ReleaseVehicle task is tried and its result is not checked.
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendEvent(getController(), wagon.getName(), MessageSubtype.RELEASE);
        } else {
            LocUtil.tryExecute(new ReleaseVehicle(wagon));
        }
    }

    @Override
    public final void onWagonChanged(Wagon wagon) {
        // Connected clients receive the changed wagon as an add message; without a connection the
        // wagon is matched to a train in the current layout state instead.
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendAdd(getController(), (Attribute2) wagon);
        } else {
            LocUtil.getOrCreateTrain(wagon, getRoutes().getLayoutState());
        }
    }

    /**
     * Local fallback for setIndex: stores the step on the wagon, then reports STEP_CHANGED to
     * info-server clients.
     */
    public final void setSpeed(Wagon wagon, int step) {
        wagon.isFlagSet(step);
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendAttribute(getController(), wagon.getName(), MessageSubtype.STEP_CHANGED, step);
            }
        }
    }

    public final void setPosition(Wagon wagon, int position, int length) {
        // Clients are notified only when the wagon accepts the new values, that is when
        // isSpeedAllowed returns true.
        boolean result = wagon.isSpeedAllowed(position, length);
        if (result) {
            InfoServer server = getInfoServer();
            if (server != null) {
                if (server.hasClients()) {
                    server.getClientManager().sendDecoderInterface(wagon, position, length);
                }
            }
        }
    }

    public final void setPlacement(Wagon wagon, int step, Direction direction) {
        // When the SetDecoderStep task cannot be executed, setStatusAt applies step and direction
        // locally instead.
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendVehicleData(wagon, step, direction);
        } else {
            SetDecoderStep task = new SetDecoderStep(wagon, step, direction);
            if (!LocUtil.tryExecute(task)) {
                setStatusAt(wagon, step, direction);
            }
        }
    }

    public final void setFlagAt(Wagon wagon, int address, boolean on) {
        wagon.setFunction(address, on);
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                // The bit is read back from the wagon after setFunction, so clients receive the
                // stored state rather than the requested value.
                BitVector state = wagon.getSpeedProfile();
                server.getClientManager().sendIntBool(getController(), wagon.getName(), MessageSubtype.FUNCTION_CHANGED, address, state.getBit(address));
            }
        }
    }

    /**
     * Unlike the other commands there is no local fallback here: without a connection the register
     * task is queued directly on the given control interface.
     */
    public final void attachTrainInfo(Wagon wagon, ControlInterface command, TrackPosition address, ConfigurationCommand flags) {
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendConfiguration(getController(), wagon.getName(), command, address, flags);
        } else {
            command.addTask(new SetVehicleRegisterValue(wagon, address, flags));
        }
    }

    public final void setStatus(Wagon wagon, Direction reverse) {
        wagon.addStatus(reverse);
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendAttribute(getController(), wagon.getName(), MessageSubtype.DIRECTION_CHANGED, reverse);
            }
        }
    }

    protected final void onPropertyChanged(Wagon wagon, WagonProperty property, Object value) {
        // Listener notification is deferred to the EventDispatcher through a LocTask instead of
        // calling listeners inline.
        EventDispatcher.execute(new LocTask(this, getListeners(), wagon, property, value));
        LOG.finer("Wagon definition changed.");
    }

    public final void setPermission(Wagon wagon, BitVector value) {
        wagon.setPermission(value);
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendAttribute(getController(), wagon.getName(), MessageSubtype.FUNCTIONS_CHANGED, value);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        wagons.addListener();
    }

    /**
     * Sends SET_DECODER_STEP over the connection, or tries a SetSpeedStep task and falls back to
     * setSpeed when it is not executed.
     */
    public final void setIndex(Wagon wagon, int step) {
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendAttribute(getController(), wagon.getName(), MessageSubtype.SET_DECODER_STEP, step);
        } else {
            SetSpeedStep task = new SetSpeedStep(wagon, step);
            if (!LocUtil.tryExecute(task)) {
                setSpeed(wagon, step);
            }
        }
    }

    /**
     * Step and direction are both stored before a single decoder-data message reports them
     * together.
     */
    public final void setStatusAt(Wagon wagon, int step, Direction reverse) {
        wagon.isFlagSet(step);
        wagon.addStatus(reverse);
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendDecoderData(wagon, step, reverse);
            }
        }
    }

    /**
     * Same pattern as setIndex: connection first, then a SetFunctionEnabled task, and setFlagAt
     * only when that task is not executed.
     */
    public final void setFlag(Wagon wagon, int address, boolean value) {
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendIntBool(getController(), wagon.getName(), MessageSubtype.SET_FUNCTION, address, value);
        } else {
            SetFunctionEnabled task = new SetFunctionEnabled(wagon, address, value);
            if (!LocUtil.tryExecute(task)) {
                setFlagAt(wagon, address, value);
            }
        }
    }

    /**
     * Falls back to setStatus when the SetDirection task cannot run.
     */
    public final void setDirectionOf(Wagon wagon, Direction reverse) {
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendAttribute(getController(), wagon.getName(), MessageSubtype.SET_DIRECTION, reverse);
        } else {
            SetDirection task = new SetDirection(wagon, reverse);
            if (!LocUtil.tryExecute(task)) {
                setStatus(wagon, reverse);
            }
        }
    }

    /**
     * Falls back to setPermission when the SetFunction task cannot run.
     */
    public final void setTarget(Wagon wagon, BitVector value) {
        ClientConnection out = getConnection();
        if (out != null) {
            out.getDispatcher().sendAttribute(getController(), wagon.getName(), MessageSubtype.SET_FUNCTIONS, value);
        } else {
            SetFunction task = new SetFunction(wagon, value);
            if (!LocUtil.tryExecute(task)) {
                setPermission(wagon, value);
            }
        }
    }


    /**
     * A true result fires wagonAdded; a false result, meaning attachWagon refused the wagon, fires
     * wagonRemoved for that same wagon.
     */
    public final boolean addOrRemoveWagon(Wagon wagon) {
        boolean result = attachWagon(wagon);
        if (result) {
            fireWagonAdded(wagon);
        } else {
            fireWagonRemoved(wagon);
        }
        return result;
    }

    /**
     * Rebuilds the whole set from source: the old list is captured, everything is cleared and each
     * source wagon is attached. Entries that attachWagon refuses are collected in removed; for
     * source [a, b, a] the second a lands there when addIfAbsent refuses it. filterNew(previous)
     * yields stale wagons, both lists are disposed after the lock is released, one wagonsChanged
     * event follows, and a copy of the refused list is returned (removed stays null when nothing
     * was refused).
     */
    @Override
    public final ImmutableList2 filter(Collection source) {
        List<Wagon> removed = null;
        List<Wagon> stale;
        synchronized (this) {
            ImmutableList2<Wagon> previous = getAll();
            resetWagons();
            for (Wagon wagon : (Collection<Wagon>) source) {
                boolean result = attachWagon(wagon);
                if (!result) {
                    if (removed == null) {
                        removed = ListFactory.newList();
                    }
                    removed.add(wagon);
                }
            }
            stale = filterNew(previous);
        }
        if (removed != null) {
            disposeAll(removed);
        }
        disposeAll(stale);
        fireWagonsChanged();
        return ImmutableList2.copyOf(removed);
    }

    /**
     * Does not take wagons out of the set; it only resets wagons whose target slot belongs to this
     * exact interface object. Wagons without a slot are skipped.
     */
    protected final void removeWagonsOn(ControlInterface command) {
        for (Wagon wagon : getAll()) {
            InterfaceSlot slot = wagon.getTarget();
            if (slot != null) {
                if (slot.getInterface() == command) {
                    wagon.reset3();
                }
            }
        }
    }

    protected final void fireWagonAdded(Wagon wagon) {
        for (WagonListener listener : getListeners()) {
            listener.wagonAdded(this, wagon);
        }
        LOG.finer("Wagon added.");
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendAdd(getController(), (Attribute2) wagon);
            }
        }
    }

    /**
     * Unlike filter this runs without the object's lock; the old wagons are disposed before one
     * wagonsChanged event is fired.
     */
    @Override
    public final void clear() {
        ImmutableList2<Wagon> previous = getAll();
        resetWagons();
        disposeAll(previous);
        fireWagonsChanged();
    }

    protected final void fireWagonRemoved(Wagon wagon) {
        for (WagonListener listener : getListeners()) {
            listener.wagonRemoved(this, wagon);
        }
        LOG.finer("Wagon removed.");
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendRemove(getController(), wagon);
            }
        }
    }

    /**
     * May return null when the wagon has no block, which attachWagon and replaceWagon both check
     * for.
     */
    public final CarCollection<Wagon> getWagonLink(Wagon wagon) {
        return wagons.getFor(wagon);
    }

    /**
     * Removal is delegated to replaceWagon, which matches by name.
     */
    @Override
    public boolean remove(Wagon speedSource) {
        Wagon wagon = speedSource;
        return replaceWagon(wagon);
    }

    /**
     * Adds the wagon as a side effect through addOrRemoveWagon and returns whether it was added.
     */
    @Override
    public boolean canAdd(Wagon speedSource) {
        Wagon wagon = speedSource;
        return addOrRemoveWagon(wagon);
    }

    /**
     * Under the lock, removes the entry with the same name and detaches it from its block;
     * disposal and the removal event run after the lock is released, and the event carries the
     * argument wagon. Returns true only when the removed entry is this very object, so false means
     * nothing by that name existed or a different instance was replaced.
     */
    public final boolean replaceWagon(Wagon wagon) {
        Wagon previous = null;
        synchronized (this) {
            previous = removeByName(wagon.getName());
            if (previous != null) {
                ItemAddressControl link = getWagonLink(previous);
                if (link != null) {
                    link.detach(previous);
                }
            }
        }
        if (previous != null) {
            previous.dispose();
            fireWagonRemoved(wagon);
        }
        return previous == wagon;
    }

    /**
     * Every message this set sends to clients or over the connection is tagged with the WAGON
     * category.
     */
    @Override
    protected final MessageCategory getController() {
        return MessageCategory.WAGON;
    }

    /**
     * Besides notifying listeners, sends the whole set to info-server clients with sendSet.
     */
    protected final void fireWagonsChanged() {
        for (WagonListener listener : getListeners()) {
            listener.wagonsChanged(this);
        }
        LOG.finer("Wagons changed.");
        InfoServer server = getInfoServer();
        if (server != null) {
            if (server.hasClients()) {
                server.getClientManager().sendSet(getController(), this);
            }
        }
    }
}
