package accessory;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.control.Property;
import app.railway.control.Address;
import app.railway.control.Assignable;
import app.railway.control.Controller2;
import app.railway.control.ControlType;
import app.railway.control.RailwayModel;
import app.station.listeners.BlockListener;
import app.util.ImmutableList2;
import java.util.List;

/**
 * An <code>ItemAddressControlManager</code> keeps one
 * <code>ItemAddressControl</code> per interface slot of its context and passes
 * the address changes of the items of its source to the matching control.
 *
 * @param <T>
 *            type of the items whose addresses are managed.
 * @param <A>
 *            type of the controls managed by this instance.
 */
public abstract class ItemAddressControlManager<T extends Assignable, A extends ItemAddressControl<T>> {

	private final ControlType context;
	private final Controller2<T, ?> source;
	private ImmutableList2<A> items;
	private final BlockListener listener;

	/**
	 * Creates a new <code>ItemAddressControlManager</code> with the given context
	 * and the given item source.
	 *
	 * @param context
	 *            the context whose interface slots get a control.
	 * @param source
	 *            the source of the items whose addresses are managed.
	 */
	public ItemAddressControlManager(ControlType context,
			Controller2<T, ?> source) {
		this.context = context;
		this.source = source;
		items = ImmutableList2.empty();
		// The listener is created once, so addListener and removeListener register and remove the
		// same instance.
		listener = new ForwardingListener(this);
	}

	private RailwayModel getSection() {
		return source.getRoutes().getPlan();
	}

	/**
	 * Moves the addresses of the given item from the control of its old slot to
	 * the control of its current slot. Does nothing if the source does not
	 * contain the item or both controls are the same.
	 */
	public final void moveItem(InterfaceSlot oldInterface,
			final T train) {
		if (!source.contains(train.getName())) {
			return;
		}
		// A null old slot resolves to the first control, as getByWire does for null.
		ItemAddressControl<T> oldAction = getByWire(oldInterface);
		ItemAddressControl<T> newAction = getByWire(train.getTarget());
		// Nothing is moved when both slots map to the same control, including when both are null.
		// Detaching and attaching again would only churn the queue.
		if (oldAction == newAction) {
			return;
		}
		if (oldAction != null) {
			oldAction.detach(train);
		}
		if (newAction != null) {
			newAction.attach(train);
		}
	}

	/**
	 * Creates a control for each slot of the context that has none yet, attaches
	 * the matching items to it and lets all items refresh their addresses.
	 */
	protected final void refresh(RailwayModel section) {
		// Slots and items are read before the lock is taken, so the lock is held only while the
		// list is extended.
		List<InterfaceSlot> interfaceList = section.listItems(getContext());
		List<T> items2 = source.getAll();
		synchronized (this) {
			for (InterfaceSlot iface : interfaceList) {
				// A slot that already has a control keeps it. Only a new slot gets a control, and
				// that control is filled with the items already on the slot.
				if (getByWire(iface) == null) {
					A ifaceAction = createControl(iface);
					// The list is replaced by a new one instead of being changed in place. A
					// caller that got the list earlier from getItems keeps a consistent snapshot.
					items = items.plus(ifaceAction);
					ifaceAction.attachAll(items2);
				}
			}
		}
		// Addresses are refreshed outside the lock, after every new control has been added.
		for (T train : items2) {
			train.reset3(); // ControlItem's name: re-reports the item's interface slot (from null) to its owner
		}
	}

	public final void addListener() {
		getSection().attach(listener);
	}

	public final void removeListener() {
		getSection().detach(listener);
	}

	/**
	 * This is an empty hook for subclasses, so by default property changes are ignored.
	 */
	protected void onPropertyChanged(ControlInterface iface, Property prop) {

	}

	/**
	 * Clears the queues of all controls managed by this instance.
	 */
	public final void clearItems() {
		for (ItemAddressControl<T> ctrl : getItems()) {
			ctrl.clearQueue();
		}
	}

	/**
	 * Creates a new control for the given slot.
	 *
	 * @param item
	 *            the slot whose control is to create.
	 *
	 * @return the created control for the given slot.
	 */
	protected abstract A createControl(InterfaceSlot item);

	/**
	 * Returns the control whose slot belongs to the given interface. For
	 * <code>null</code> the first control is returned.
	 *
	 * @param iface
	 *            the interface whose control is needed.
	 *
	 * @return the control for the given interface, or null if there is none.
	 */
	public final A getByInterface(ControlInterface iface) {
		// The search works on one snapshot from getItems, so a concurrent refresh does not disturb
		// it.
		ImmutableList2<A> items = getItems();
		if (iface == null) {
			return items.isEmpty() ? null : items.get(0);
		}

		for (A ctrl : items) {
			// The comparison is by identity: the match is the control whose slot's interface is
			// this exact object.
			if (ctrl.getItem().getInterface() == iface) {
				return ctrl;
			}
		}
		return null;
	}

	/**
	 * Returns the control for the slot of the given item.
	 *
	 * @param train
	 *            the item whose control is to retrieve.
	 *
	 * @return the control that manages the addresses of this item, or null.
	 */
	public final A getFor(T train) {
		return getByWire(train.getTarget());
	}

	/**
	 * Returns the control for the given slot. For <code>null</code> the first
	 * control is returned.
	 *
	 * @param item
	 *            the slot whose control is to retrieve.
	 *
	 * @return the control that manages this slot, or null.
	 */
	public final A getByWire(InterfaceSlot item) {
		ImmutableList2<A> items = getItems();
		if (item == null) {
			return items.isEmpty() ? null : items.get(0);
		}

		for (A ctrl : items) {
			if (ctrl.getItem() == item) {
				return ctrl;
			}
		}
		return null;
	}

	/**
	 * Returns the controls managed by this instance.
	 *
	 * @return the current list of controls.
	 */
	public final synchronized ImmutableList2<A> getItems() {
		return items;
	}

	public final ControlType getContext() {
		return context;
	}

	/**
	 * Passes an address change of an item to its control. Does nothing if the
	 * source does not contain the item.
	 */
	public void updateAddresses(Address old, Address future, T train) {
		if (!source.contains(train.getName())) {
			return;
		}
		// If the item's slot has no control, the address change is dropped.
		ItemAddressControl<T> ctrl = getFor(train);
		if (ctrl != null) {
			ctrl.changeAddress(old, future, train);
		}
	}
}
