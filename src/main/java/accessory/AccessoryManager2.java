/*
 * Keeps the layout's accessory controllers and passes their changes on to three places: the
 * per-interface AccessoryManager instances, the registered DeviceListeners and, when it has
 * clients, the InfoServer. A state or reservation request goes to the ClientConnection's
 * dispatcher when a connection exists. Otherwise it is queued as a task on the item's
 * ControlInterface, or applied locally when no device is found. Membership changes (add, replace,
 * filter, clear) hold this object's lock only while editing the item collection and the accessory
 * list; managers are updated and notifications fired outside it. Cached per-type lists are dropped
 * through resetAccessoryState whenever the base class invalidates an item.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryState3;
import app.railway.control.AddressChain;
import app.railway.control.Attribute2;
import app.railway.control.ChainNode;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlType;
import app.railway.control.Measurable;
import app.railway.control.DeviceNames;
import app.railway.control.FunctionNode;
import app.railway.control.ItemType;
import app.railway.control.LayoutItem;
import app.railway.control.LayoutProperty;
import app.railway.control.NamedProperty;
import app.railway.control.RailwayModel;
import app.railway.control.Reservation;
import app.railway.control.Scheduler;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SpeedSource;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.railway.control.TrackElement;
import app.railway.control.TrackPosition;
import app.railway.control.Trajectory;
import app.railway.control.Turntable;
import app.railway.control.Controller;
import app.railway.control.EventDispatcher;
import app.station.listeners.BlockListener;
import app.station.listeners.DeviceListener;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.vehicle.action.AccessoryRemoval;
import app.vehicle.action.SetRegisterValue;
import app.vehicle.action.SetReservation;
import app.vehicle.action.SetState;
import app.vehicle.action.SetStateSwitching;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public abstract class AccessoryManager2 extends AbstractItemCollection<Controller, LayoutProperty, DeviceListener> implements RouteTrackerListener {

	private static Logger	logger	= Logger.getLogger(AccessoryManager2.class.getName());
	/**
	 * Per-type cached lists; resetAccessoryState clears one of them, or all of them, according to
	 * the changed item's type.
	 */
	private ImmutableList2<TrackElement>	turnouts;
	private ImmutableList2<Signal3>		signals;
	private ImmutableList2<TaskHolder>		relays;
	private ImmutableList2<Signal2>			lights;
	private ImmutableList2<Trajectory>		sounds;
    private ImmutableList2<LayoutItem>     decouplers;
	private ImmutableList2<Measurable>	crossings;
	private ImmutableList2<Turntable> turntables;
	private ImmutableList2<AccessoryController> transferTables;
	/**
	 * One AccessoryManager per accessory interface slot, rebuilt by loadAccessories; every read
	 * and write of this list happens under this object's monitor.
	 */
	private final DequeList<AccessoryManager> accessories = DequeList.empty();
	/**
	 * Attached to the permissions in release() and detached again in close().
	 */
	private final BlockListener	accessoryListener	= new ForwardingListener2(this);

	protected AccessoryManager2(TaskHost context) {
        super(context, 256);
	}

	/**
	 * A null key picks the first manager, or null if there is none; otherwise managers are matched
	 * by identity of their settings slot, not by equals. Being synchronized, it can be re-entered
	 * from the locked block in loadAccessories.
	 */
	public final synchronized AccessoryManager findAccessory(InterfaceSlot key) {
		if (key == null)
			return accessories.isEmpty() ? null : accessories.get(0);

		for (AccessoryManager b : accessories) {
			if (b.getSettings() == key)
				return b;
		}
		return null;
	}

	@Override
	public final void setState(ControlInterface control, int addr, int port, int status) {
		for (DeviceListener l : getListeners()) {
			l.onDataReceived(control, addr, port, status);
		}
		InfoServer c = getInfoServer();
		if (c != null && c.hasClients())
			c.getClientManager().sendConfigured(getController(), control, addr, port, status);
		// An address of 0 or below is only reported and is never routed to items.
		if (addr > 0) {
		    AccessoryManager b = getBlock(control);
			if (b != null) {
				FunctionNode v = b.findItem(addr, AccessoryState3.BOTH);
				while (v != null) {
					v.getItem().fireCommand(port, status);
					v = v.getNext();
				}
			}
		}
	}

	@Override
	public final void register(DeviceListener listener) {
		attach(listener);
	}

	@Override
	public final void unregister(DeviceListener listener) {
		detach(listener);
	}

	@Override
	public final void reassignAccessory(InterfaceSlot oldD, Controller o) {
		// Moves the controller's items from the manager of its old slot to the manager of its
		// current target. When both lookups give the same manager, including both null, nothing
		// changes.
		AccessoryManager oldB = findAccessory(oldD);
        AccessoryManager newB = findAccessory(o.getTarget());
		if (oldB == newB)
			return;
		if (oldB != null)
            oldB.removeItems(o);
		if (newB != null)
            newB.attachItemsFrom(o);
	}

	protected final void loadAccessories(final RailwayModel modules) {
		List<InterfaceSlot> keys = modules.listItems(ControlType.ACCESSORIES);
		ImmutableList2<Controller> items = getAll();
		synchronized (this) {
			// The list is cleared first, so findAccessory only sees managers created earlier in
			// this loop; a slot that appears twice in keys therefore gets a single manager.
			accessories.clear();
			for (InterfaceSlot key : keys) {
				AccessoryManager oldB = findAccessory(key);
                if (oldB == null) {
                    AccessoryManager b = new AccessoryManager(this, key);
					accessories.add(b);
                    // Each new manager is filled from the item snapshot taken before the lock.
                    b.reloadItems(items);
				}
			}
		}
		// Listeners learn of the rebuilt managers through onAdded, outside the lock.
		onModuleControlsChanged();
	}

    protected final void onPropertyChanged(Controller object, LayoutProperty property, Object data) {
        // Property changes are handed to EventDispatcher as a DispatchTask2 instead of being
        // delivered on the calling thread.
        EventDispatcher.execute(new DispatchTask2(this, getListeners(), object, property, data));
		logger.finer("Accessory definition changed.");
	}

	@Override
	public final void requestAccessoryAction(Controller e, TrackPosition decoder, ConfigurationCommand action, ControlInterface control) {
		ClientConnection connection = getConnection();
		// Without a connection the request becomes a SetRegisterValue task on the given control,
		// so control must then be non-null.
		if (connection != null)
			connection.getDispatcher().sendAccessoryConfig(e, control, decoder, action);
		else
            control.addTask(new SetRegisterValue(e, decoder, action));
	}

	@Override
    public final void setAccessoryState(Controller part, StateValue state) {
		ClientConnection connection = getConnection();
		if (connection != null)
            connection.getDispatcher().resetAccessory(part, state);
		else {
            // Without a connection, a SetState is queued on the item's device; with no device the
            // state is applied locally through removeTrain, which sends STATE_CHANGED.
            ControlInterface control = DeviceNames.getDevice(part);
			if (control != null)
                control.addTask(new SetState(part, state));
			else
                removeTrain(part, state);
		}
	}

	@Override
    public final void setAccessoryStateDelayed(Controller part, StateValue value, int t) {
		ClientConnection con = getConnection();
		if (con != null)
            con.getDispatcher().setAccessoryState(part, value, t);
		else {
            ControlInterface control = DeviceNames.getDevice(part);
			if (control != null) {
				// A value of -1 means use the device's own switch time.
				if (t == -1)
					t = control.getSwitchTime();
                control.addTask(new SetStateSwitching(part, value, t));
			} else {
                // With no device, the target state is marked as changing at once. Unless t is 0,
                // it is also completed at once through removeTrain; with t == 0 only the changing
                // state is left set.
                moveTrain(part, value);
				if (t != 0)
                    removeTrain(part, value);
			}
		}
	}

	@Override
    public final void attachAccessory(AddressChain address, Controller o) {
        // The item is attached to the manager of its target slot; with no such manager the call is
        // ignored.
        AccessoryManager b = findAccessoryFor(o);
        if(b != null)
            b.attachItem(address, o);
    }

	public final boolean addAccessory(Controller accessory) {
		AccessoryManager b = null;
		boolean add;
		synchronized (this) {
			// Only the membership check and the route-listener hookup run under the lock. A
			// duplicate (addIfAbsent false) is reported through onAccessoryRemoved, which also
			// clears that object's route listener.
			add = addIfAbsent(accessory);
			if (add) {
                accessory.setRouteTrackerListener(this);
                b = findAccessoryFor(accessory);
			}
		}
		if (add) {
			if (b != null)
                b.attachItemsFrom(accessory);
            onAccessoryAdded(accessory);
		} else {
            onAccessoryRemoved(accessory);
		}
		return add;
	}

	@Override
	public final boolean reserveAccessory(Controller part, Reservation newState, Reservation oldState) {
		ClientConnection con = getConnection();
		if (con != null) {
            // The remote path reports success at once. The local path queues a SetReservation when
            // a device exists, then also applies the reservation locally and returns whether it
            // changed anything.
            con.getDispatcher().sendAccessoryReservation(part, newState);
			return true;
		} else {
            ControlInterface control = DeviceNames.getDevice(part);
			if (control != null)
                control.addTask(new SetReservation(part, newState));
		}
		return canConnect(part, newState, oldState);
	}

	@Override
	public final synchronized AccessoryManager getBlock(ControlInterface i) {
		// Same lookup as findAccessory, but matched by identity of each manager's interface; a
		// null interface picks the first manager.
		if (i == null)
			return accessories.isEmpty() ? null : accessories.get(0);

		for (AccessoryManager b : accessories) {
			if (b.getSettings().getInterface() == i)
				return b;
		}
		return null;
	}

	@Override
	public final void clear() {
		ImmutableList2<Controller> items;
		List<AccessoryManager> set;
		synchronized (this) {
			// The items are snapshotted and removed, and the manager list copied, under the lock;
			// refreshing the managers and disposing the removed items happen outside it.
			items = getAll();
			clearAll();
            set = getAccessoryList();
		}
		for (AccessoryManager b : set)
			b.refresh();
		disposeAll(items);
		onAccessoriesChanged();
	}

	@Override
	public void close() {
		// Reverses release(): the forwarding listener is detached before the base class closes.
		getPermissions().detach(accessoryListener);
		super.close();
	}

	@Override
	public final ImmutableList2 filter(Collection toReplace) {
		ImmutableList2<Controller> oldItems;
		List<Controller> replaced = null;
		List<Controller> left;
		List<AccessoryManager> set;
		synchronized (this) {
			// Replaces the whole item set with toReplace. Old items lose their route listener and
			// the set is cleared. Each new item that addIfAbsent accepts gets this as its route
			// listener, and rejected ones are collected in replaced.
			oldItems = getAll();
			for (Controller o : getItems()) {
				o.setRouteTrackerListener(null);
			}
			clearAll();
			for (Controller o : (Collection<Controller>) toReplace) {
				boolean add = addIfAbsent(o);
				if (add)
					o.setRouteTrackerListener(this);
				else {
					if (replaced == null)
						replaced = ListFactory.newList();
					replaced.add(o);
				}
			}
			// Whatever filterNew returns from the old snapshot is disposed after the managers
			// reload, together with the rejected items.
			left = filterNew(oldItems);
			// toReplace is reused to hold the new snapshot that each manager reloads from.
			toReplace = getAll();
			set = getAccessoryList();
		}
		for (AccessoryManager b : set)
            b.reloadItems(toReplace);
		if (replaced != null)
			disposeAll(replaced);
		disposeAll(left);
		onAccessoriesChanged();
		// The caller gets the rejected items, not the ones that were added.
		return ImmutableList2.copyOf(replaced);
	}

    protected final void resetAccessoryState(Controller o) {
		super.invalidateCache(o);
        // A null item maps to UNKNOWN, which falls to the default branch and drops every cached
        // list.
        ItemType type = o != null ? o.getItemType() : ItemType.UNKNOWN;
		switch (type) {
		case TURNOUT:
			turnouts = null; break;
		case SIGNAL:
			signals = null; break;
		case RELAY:
			relays = null; break;
		case LIGHT:
			lights = null; break;
		case SOUND:
			sounds = null; break;
		case DECOUPLER:
			decouplers= null; break;
		case CROSSING:
			crossings = null; break;
		case TURNTABLE:
			turntables = null; break;
		case TRANSFER_TABLE:
			transferTables = null; break;
		default:
			// unknown type: drop every cached list
			turnouts = null; signals = null; relays = null;
			lights = null; sounds = null; decouplers = null;
			crossings = null;
			turntables = null;
			transferTables = null;
		}
	}

	@Override
    public final void addTrain(Controller o, StateValue state) {
		// Applies state as an intermediate state. Only when updateState reports a change are the
		// manager's items replaced and clients sent INTERMEDIATE_STATE_CHANGE.
		if (o.updateState(state)) {
            AccessoryManager b = findAccessoryFor(o);
			if (b != null)
                b.replaceItemsAt(o);
			InfoServer c = getInfoServer();
			if (c != null && c.hasClients())
				c.getClientManager().sendAccessoryChange(o, MessageSubtype.INTERMEDIATE_STATE_CHANGE, state);
		}
	}

	@Override
    public final void addTrainAt(Controller o, StateValue state, int t) {
		// With t > 0 and a scheduler, the item is marked as changing (unless it already has that
		// state) and a ConnectRunnable is scheduled after t; in every other case the state is
		// completed at once through removeTrain.
		if (t > 0) {
			Scheduler scheduler = getHistory();
			if (scheduler !=  null) {
				if (!o.getState().equals(state))
                    moveTrain(o, state);
				scheduler.schedule(new ConnectRunnable(this, o, state), t);
				return;
			}
		}
        removeTrain(o, state);
	}


	@Override
    public final boolean canConnect(Controller o, Reservation reservation, Reservation newState) {
        // Clients hear of the reservation only when reserve reports a change, and that same flag
        // is returned.
        boolean modified = o.reserve(reservation, newState);
		if (modified) {
			InfoServer c = getInfoServer();
			if (c != null && c.hasClients())
				c.getClientManager().sendAccessoryReservationEvent(o, MessageSubtype.RESERVATION_CHANGED, reservation);
		}
		return modified;
	}

	@Override
	protected void invalidateCache(Controller accessory) {
		resetAccessoryState(accessory);
	}

	@Override
    public final void moveTrain(Controller o, StateValue state) {
		// setTargetState marks a state as in progress; when it changes, the manager's items are
		// replaced and clients get STATE_CHANGING.
		if (o.setTargetState(state)) {
			AccessoryManager b = findAccessoryFor(o);
			if (b != null)
				b.replaceItemsAt(o);
			InfoServer c = getInfoServer();
			if (c != null && c.hasClients())
				c.getClientManager().sendAccessoryChange(o, MessageSubtype.STATE_CHANGING, state);
		}
	}

    public final AccessoryManager findAccessoryFor(Controller part) {
		// A null target slot resolves to the first manager, as findAccessory does.
		return findAccessory(part.getTarget());
	}

	@Override
	public boolean remove(Controller sensor) {
        return replaceAccessory(sensor);
	}

	@Override
	public boolean canAdd(Controller o) {
		// canAdd performs the add through addAccessory, not just a check.
		return addAccessory(o);
	}

	public final boolean replaceAccessory(Controller accessory) {
		Controller oldObject;
		AccessoryManager b = null;
		synchronized (this) {
			// Removal is by name, so a stored object with the same name is removed even if it is a
			// different instance; true is returned only when it was this very instance.
			oldObject = removeByName(accessory.getName());
			if (oldObject != null)
				b = findAccessoryFor(oldObject);
		}
		if (oldObject != null) {
			if (b != null)
				b.removeItems(oldObject);
			onAccessoryRemoved(oldObject);
		}
		return oldObject == accessory;
	}

	protected final void onAccessoriesChanged() {
		// A change to the whole set: each listener gets onRemoved(this) and clients receive the
		// full set.
		for (DeviceListener l : getListeners()) {
			l.onRemoved(this);
		}
		logger.finer("Accessories changed.");
		InfoServer c = getInfoServer();
		if (c != null && c.hasClients()) {
			c.getClientManager().sendSet(getController(), this);
		}
	}

	protected final void onModuleControlsChanged() {
		// Listeners get onAdded(this) after the managers are rebuilt.
		for (DeviceListener l : getListeners()) {
			l.onAdded(this);
		}
		logger.finer("Module controls changed.");
	}

	public final synchronized ImmutableList2<AccessoryManager> getAccessoryList() {
		// Returns a snapshot so callers can iterate it without holding the lock.
		return ImmutableList2.copyOf(accessories);
	}

    protected final void onAccessoryAdded(Controller o) {
		for (DeviceListener l : getListeners()) {
			l.onControllerAttached(this, o);
		}
		logger.finer("Accessory added.");
		InfoServer c = getInfoServer();
		if (c != null && c.hasClients())
			c.getClientManager().sendAdd(getController(), o);
		// An AccessoryRemoval task is queued for the new item only when there is no client
		// connection and the item's device handles ACCESSORIES.
		if (getConnection() == null) {
            ControlInterface activeControl = DeviceNames.getDevice(o);
			if (activeControl != null) {
				if (activeControl.getResponseHandler().hasControlType(ControlType.ACCESSORIES)) {
                    activeControl.addTask(new AccessoryRemoval(o));
				}
			}
		}
	}

    protected final void onAccessoryRemoved(Controller o) {
        o.setRouteTrackerListener(null);
		for (DeviceListener l : getListeners()) {
			l.onControllerDetached(this, o);
		}
		logger.finer("Accessory removed.");
		InfoServer c = getInfoServer();
		if (c != null && c.hasClients())
			c.getClientManager().sendRemove(getController(), o);
	}

	@Override
    public final void removeTrain(Controller o, StateValue state) {
        // updateStates completes the state: the manager's items are inserted and clients get
        // STATE_CHANGED.
        if (o.updateStates(state)) {
            AccessoryManager b = findAccessoryFor(o);
			if (b != null)
				b.insertItemsAt(o);
			InfoServer c = getInfoServer();
			if (c != null && c.hasClients())
				c.getClientManager().sendAccessoryChange(o, MessageSubtype.STATE_CHANGED, state);
		}
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.ACCESSORY;
	}

	@Override
	public final void release() {
		// The base release runs first, then the forwarding listener is attached to the
		// permissions; close() undoes this.
		super.release();
		getPermissions().attach(accessoryListener);
	}

}
