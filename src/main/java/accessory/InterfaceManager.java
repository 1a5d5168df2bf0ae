/*
 * Keeps the set of control interfaces and, for each control type, a list of InterfaceSlots
 * numbered from 1 that map unit numbers to interfaces. Adding an interface appends slots for its
 * types. Removing one shifts the interfaces in the following slots down by one and drops the last
 * slot. filter and clear rebuild every list, reusing the existing slot objects. Decoder, function,
 * speed-step and status callbacks update the interface, notify BlockListeners and, when an
 * InfoServer has clients, send the change to them. assignState either forwards the request over a
 * client connection or acts on the interface locally.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.ControlType;
import app.railway.control.DeviceNames;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.LocoEventListener;
import app.railway.control.NamedProperty;
import app.railway.control.Scheduler;
import app.railway.control.SpeedSource;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.ControlInterface;
import app.control.DeviceType;
import app.control.InterfaceSlot;
import app.control.PowerState;
import app.control.Property;
import app.device.model.DeviceGroup;
import app.station.listeners.BlockListener;
import app.util.HttpStatus;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.util.MapFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Manager for interfaces and device controllers.
 */
public abstract class InterfaceManager extends AbstractItemCollection<ControlInterface, Property, BlockListener>
		implements LocoEventListener {

	private static final Logger logger = Logger.getLogger(InterfaceManager.class.getName());

	/**
	 * Lists are immutable and replaced whole, so a list returned by listItems does not change
	 * under its reader; slot objects inside it are mutated in place.
	 */
	private final Map<ControlType, ImmutableList2<InterfaceSlot>> interfacesByKind;

	public InterfaceManager(TaskHost owner) {
		super(owner);
		interfacesByKind = MapFactory.newHashMap();
		// Each control type starts with a single slot
		for (ControlType kind : ControlType.ALL_TYPES) {
			// This slot has no interface. addToKinds numbers new slots size + 1, so the first
			// interface added for a type gets slot 2.
			InterfaceSlot port = new InterfaceSlot(1, kind);
			interfacesByKind.put(kind, ImmutableList2.of(port));
		}
	}

	/**
	 * Identity comparison; returns -1 when no slot holds the port.
	 */
	private static int indexOf(ImmutableList2<InterfaceSlot> items, ControlInterface port) {
		int index = 0;
		for (InterfaceSlot item : items) {
			if (item.getInterface() == port)
				return index;
			index++;
		}
		return -1;
	}

	private void addToKinds(ControlInterface intf) {
		// Only the types the interface itself reports get a new slot.
		for (ControlType kind : intf.getControlTypes()) {
			ImmutableList2<InterfaceSlot> oldValue = listItems(kind);
			int oldSize = oldValue.size();
			InterfaceSlot port = new InterfaceSlot(oldSize + 1, kind, intf);
			interfacesByKind.put(kind, oldValue.plus(port));
		}
	}

	private void removeFromKinds(ControlInterface intf) {
		// Every type is scanned, not only those the interface reports. Example: slots [1:A, 2:B,
		// 3:C] with A removed become [1:B, 2:C], and slot 3 is cleared and dropped. Slot numbers
		// stay with the slot objects; the interfaces move.
		for (Map.Entry<ControlType, ImmutableList2<InterfaceSlot>> entry : interfacesByKind.entrySet()) {
			ImmutableList2<InterfaceSlot> oldValue = entry.getValue();
			int index = indexOf(oldValue, intf);
			if (index >= 0) {
				int last = oldValue.size() - 1;
				while (index < last) {
					InterfaceSlot port = oldValue.get(index++);
					port.setInterface(oldValue.get(index).getInterface());
				}
				InterfaceSlot one = oldValue.get(last);
				one.setInterface(null);
				entry.setValue(oldValue.removeAt(last));
			}
		}
	}

	// Reassigns the slots of every control type to the current interfaces
	private void rebuildLists() {
		// Interfaces fill slots in getAll order, counting only those whose addControlType returns
		// true. Example: three old slots and one matching interface give slot 1 that interface,
		// clear slots 2 and 3, and cut the list to one. The list is stored back only when its size
		// changed, because reused slots were already updated in place.
		Collection<ControlInterface> items = getAll();
		for (ControlType kind : ControlType.ALL_TYPES) {
			ImmutableList2<InterfaceSlot> portList = listItems(kind);
			int oldSize = portList.size();
			int index = 0;
			for (ControlInterface intf : items) {
				if (intf.addControlType(kind)) {
					InterfaceSlot port;
					if (index < oldSize) {
						port = portList.get(index);
						port.setInterface(intf);
					} else {
						port = new InterfaceSlot(index + 1, kind, intf);
						portList = portList.plus(port);
					}
					index++;
				}
			}
			if (index < oldSize) {
				for (int i = index; i < oldSize; i++) {
					InterfaceSlot unused = portList.get(i);
					unused.setInterface(null);
				}
				portList = portList.subList(0, index);
			}
			if (portList.size() != oldSize)
				interfacesByKind.put(kind, portList);
		}
	}

	@Override
	public ControlInterface createNode(String name, String descr, DeviceType deviceType, boolean enabled) {
		ControlInterface intf = deviceType.createInterface();
		// An empty name is replaced by uniqueName built from the device type name and "~"; an
		// empty description takes the type's description.
		if (name.isEmpty()) {
			String typeName = deviceType.getName();
			name = uniqueName(typeName, "~");
		}
		intf.setName(name);
		if (descr.isEmpty())
			descr = deviceType.getDescription();
		intf.setDescription(descr);
		if (!enabled)
			intf.setOn(false);
		return intf;
	}

	@Override
	public final InterfaceSlot getItemByIndex(ControlType kind, int unit) {
		// Units are 1-based: unit 1 maps to index 0, and zero, negative or out-of-range units give
		// null.
		if (unit <= 0)
			return null;
		ImmutableList2<InterfaceSlot> items = listItems(kind);
		return (unit <= items.size()) ? items.get(unit - 1) : null;
	}

	@Override
	public final InterfaceSlot getItemOf(ControlType kind, ControlInterface intf) {
		// Identity match; null when the interface has no slot of this type.
		Collection<InterfaceSlot> items = listItems(kind);
		for (InterfaceSlot item : items)
			if (item.getInterface() == intf)
				return item;
		return null;
	}

	protected final void onPropertyChanged(ControlInterface port, Property property, Object value) {
		// Only control-type changes rebuild the slot lists, but every change is dispatched to
		// listeners.
		if (property.isControlTypes())
			rebuildLists();
		EventDispatcher.execute(new RouteSettingNotifier(this, getListeners(), port, property, value));
		logger.finer("Interface definition changed.");
	}

	@Override
	public final void onDecoderData(ControlInterface port, PowerState status) {
		// Events and client messages go out only when addState reports a change.
		if (port.addState(status)) {
			fireStateChanged(port);
			InfoServer info = getInfoServer();
			if (info != null && info.hasClients()) {
				info.getClientManager().sendAttribute(getController(), port.getName(),
						MessageSubtype.INTERFACE_STATUS_CHANGED, status);
			}
		}
	}

	@Override
	public final void onFunction(ControlInterface intf, DeviceGroup addr) {
		if (intf.addNodeEntry(addr)) {
			InfoServer info = getInfoServer();
			if (info != null && info.hasClients())
				info.getClientManager().sendInterfaceMeasurements(intf, addr);
		}
	}

	@Override
	public final void onSpeedStep(ControlInterface intf, ElementId addr,
			boolean priority) {
		// Unlike the other callbacks, this one notifies listeners and clients unconditionally.
		intf.removeAddress(addr, priority);
		notifyListeners(intf, addr, priority);
		InfoServer info = getInfoServer();
		if (info != null && info.hasClients()) {
			info.getClientManager().sendInterfaceIdentified(intf, addr, priority);
		}
	}

	@Override
	public final void onStatus(ControlInterface intf, HttpStatus status) {
		if (intf.addSetting(status)) {
			InfoServer info = getInfoServer();
			if (info != null && info.hasClients()) {
				info.getClientManager().sendProgress(MessageCategory.INTERFACE,
						intf.getName(), status);
			}
			// A continue status schedules a DispatchRunnable 1000 ms later on the history
			// scheduler, and nothing is scheduled when that scheduler is absent.
			if (status.isContinue()) {
				Scheduler scheduler = getHistory();
				if (scheduler != null)
					scheduler.schedule(new DispatchRunnable(this, intf), 1000L);
			}
		}
	}

	@Override
	public synchronized final ImmutableList2<InterfaceSlot> listItems(ControlType kind) {
		ImmutableList2<InterfaceSlot> ports = interfacesByKind.get(kind);
		if (ports == null)
			return ImmutableList2.empty();
		return ports;
	}

	@Override
	public final void assignState(ControlInterface intf, PowerState power) {
		ClientConnection channel = getConnection();
		MessageCategory controller = getController();
		// With a client connection, the request is only forwarded and the interface is not touched
		// locally.
		if (channel != null)
			channel.getDispatcher().sendAttribute(controller, intf.getName(), MessageSubtype.SET_INTERFACE_STATUS, power);
		else {
			boolean connected = intf.isActive();
			// Connected with an active power state: GO resets and STOP stops (it falls into the
			// empty default). Otherwise a connected interface is disconnected, and an unconnected
			// one is connected only when power asks for it. An IOException is reported with the
			// interface's display name.
			if (connected && power.isActive()) {
				switch (power) {
				case GO:
					intf.reset();
					break;
				case STOP:
					intf.stop();
				default:
				}
			} else {
				try {
					if (connected)
						intf.disconnectPort();
					else if (power.isConnect())
						intf.connect();
				} catch (IOException ex) {
					reportError(DeviceNames.displayName(intf) + " : " + ex.getLocalizedMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	protected final void notifyListeners(ControlInterface intf, ElementId addr,
			boolean value) {
		for (BlockListener l : getListeners())
			l.onBlockIdChanged(this, intf, addr, value);
	}


	@Override
	public final ImmutableList2 filter(Collection items) {
		Collection<ControlInterface> prev;
		List<ControlInterface> added;

		// Under the lock, the old contents are cleared and items are re-added in order; an element
		// for which addIfAbsent returns false goes into added instead of getting this manager as
		// owner. Disposal and notification run after the lock is released.
		synchronized (this) {
			prev = getAll();
			clearAll();
			added = null;

			for (Object o : items) {
				ControlInterface element = (ControlInterface) o;
				if (addIfAbsent(element)) {
					attachListener(element);
				} else {
					if (added == null)
						added = ListFactory.newList();
					added.add(element);
				}
			}

			prev = filterNew(prev);
			rebuildLists();
		}

		if (added != null) {
			sameContents(added);
		}

		sameContents(prev);
		fireChanged();
		return ImmutableList2.copyOf(added);
	}

	public final boolean addInterface(ControlInterface intf) {
		boolean added;
		synchronized (this) {
			// Slots are assigned inside the lock and listeners are called outside it. A rejected
			// interface goes through fireRemoved, which disposes it.
			added = addIfAbsent(intf);
			if (added) {
				attachListener(intf);
				addToKinds(intf);
			}
		}
		if (added)
			fireAdded(intf);
		else {
			fireRemoved(intf);
		}
		return added;
	}

	@Override
	public boolean remove(ControlInterface item) {
		return removeInterfaceNow(item);
	}

	@Override
	public boolean canAdd(ControlInterface item) {
		// This adds the item rather than only testing it.
		return addInterface(item);
	}

	@Override
	public final void clear() {
		// Slot lists are rebuilt to empty before the old interfaces are disposed and listeners are
		// told.
		Collection<ControlInterface> prev = getAll();
		clearAll();
		rebuildLists();
		sameContents(prev);
		fireChanged();
	}

	protected final void fireAdded(ControlInterface item) {
		for (BlockListener listener : getListeners())
			listener.onBlockAdded(this, item);
		logger.finer("Interface added.");
		InfoServer info = getInfoServer();
		if (info != null && info.hasClients()) {
			info.getClientManager().sendAdd(getController(), item);
		}
	}

	protected final void fireRemoved(ControlInterface item) {
		// The item is disposed before listeners and clients hear of its removal.
		item.dispose();
		for (BlockListener listener : getListeners())
			listener.onBlockRemoved(this, item);
		logger.finer("Interface removed.");
		InfoServer info = getInfoServer();
		if (info != null && info.hasClients())
			info.getClientManager().sendRemove(getController(), item);
	}

	protected void sameContents(Collection<ControlInterface> collection) {
		// Every element of the collection is disposed.
		disposeAll(collection);
	}

	protected final void fireStateChanged(ControlInterface p) {
		EventDispatcher.execute(new RouteNotifier(this, getListeners(),
				p));
		logger.finer("Interface state changed.");
	}

	protected void attachListener(ControlInterface intf) {
		intf.setOwner(this);
	}

	public final boolean removeInterfaceNow(ControlInterface intf) {
		Attribute2 removed;
		synchronized (this) {
			// Lookup is by name, so the entry removed may be another object with the same name;
			// the result is true only when it is intf itself.
			removed = removeByName(intf.getName());
		}
		if (removed != null) {
			removeFromKinds(intf);
			removed.dispose();
			fireRemoved(intf);
		}
		return removed == intf;
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.INTERFACE;
	}

	protected final void fireChanged() {
		for (BlockListener l : getListeners())
			l.onAdded(this);
		logger.finer("Interfaces changed.");
		InfoServer info = getInfoServer();
		if (info != null && info.hasClients())
			info.getClientManager().sendSet(getController(), InterfaceManager.this);
	}
}
