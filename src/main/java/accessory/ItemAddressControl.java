package accessory;

import app.control.InterfaceSlot;
import app.railway.control.Address;
import app.railway.control.Assignable;
import app.util.ImmutableSet;
import java.util.List;

/**
 * An <code>ItemAddressControl</code> keeps the addresses of the items attached
 * to one interface slot in a queue.
 *
 * @param <T>
 *            type of the items whose addresses are kept.
 */
public class ItemAddressControl<T extends Assignable> {

	/**
	 * The queue is changed only inside synchronized methods. attach and detach reach it only
	 * through synchronized helpers.
	 */
	private final AddressQueue<T> queue;
	private final InterfaceSlot item;

	/**
	 * Creates a new <code>ItemAddressControl</code> for the given slot with an
	 * empty queue of the given size.
	 *
	 * @param item
	 *            the slot handled by this control.
	 * @param amount
	 *            the size of the queue.
	 */
	public ItemAddressControl(InterfaceSlot item, int amount) {
		this.item = item;
		this.queue = new AddressQueue<T>(amount);
	}

	/**
	 * Returns the slot handled by this control.
	 *
	 * @return the slot handled by this control.
	 */
	public final InterfaceSlot getItem() {
		return item;
	}

	/**
	 * Clears the queue of this instance.
	 */
	final synchronized void clearQueue() {
		queue.clear();
	}

	/**
	 * Returns the items of the queue starting at the given index.
	 *
	 * @param index
	 *            the index of the first entry.
	 *
	 * @return the set of items.
	 */
	public final synchronized ImmutableSet<T> getQueue(final int index) {
		return queue.getFrom(index);
	}

	/**
	 * Adds all addresses of the given item to the queue.
	 *
	 * @param train
	 *            the item to attach.
	 */
	void attach(final T train) {
		// getAssignment gives the first address of a chain, and the chain is followed through
		// getNext.
		addAddresses(train, train.getAssignment());
	}

	/**
	 * Removes all addresses of the given item from the queue.
	 *
	 * @param train
	 *            the item to detach.
	 */
	void detach(final T train) {
		removeAddresses(train, train.getAssignment());
	}

	/**
	 * Replaces the old addresses of an item by the new ones. Addresses contained
	 * in both stay untouched.
	 *
	 * @param oldAddress
	 *            the addresses of the item before the change.
	 * @param newAddress
	 *            the addresses of the item after the change.
	 * @param train
	 *            the item whose addresses changed.
	 */
	protected final synchronized void changeAddress(final Address oldAddress,
			final Address newAddress, final T train) {
		// without new addresses all old ones go, else only those not kept
		if (newAddress == null) {
			removeAddresses(train, oldAddress);
		} else {
			for (Address cur = oldAddress; cur != null; cur = cur
					.getNext()) {
				// Only addresses missing from the new chain are removed. For example, old 3,5 and
				// new 5,7 remove only 3.
				int newValue = cur.getValue();
				if (!newAddress.contains(newValue)) {
					queue.remove(train, newValue);
				}
			}
		}

		// without old addresses all new ones are added, else only those not
		// already present
		if (oldAddress == null) {
			addAddresses(train, newAddress);
		} else {
			// Only addresses missing from the old chain are added. For example, old 3,5 and new
			// 5,7 add only 7, and 5 stays in place untouched.
			for (Address cur = newAddress; cur != null; cur = cur
					.getNext()) {
				int newValue = cur.getValue();
				if (!oldAddress.contains(newValue)) {
					queue.add(train, newValue);
				}
			}
		}
	}

	/**
	 * Adds all addresses of the given chain for the given item.
	 *
	 * @param train
	 *            the item the addresses belong to.
	 * @param assignment
	 *            the first address of the chain.
	 */
	protected final synchronized void addAddresses(final T train,
			Address assignment) {
		for (; assignment != null; assignment = assignment
				.getNext()) {
			queue.add(train, assignment.getValue());
		}
	}

	/**
	 * Removes all addresses of the given chain for the given item.
	 *
	 * @param train
	 *            the item the addresses belong to.
	 * @param assignment
	 *            the first address of the chain.
	 */
	protected final synchronized void removeAddresses(final T train,
			Address assignment) {
		for (; assignment != null; assignment = assignment
				.getNext()) {
			queue.remove(train, assignment.getValue());
		}
	}

	/**
	 * Attaches all items of the given list whose slot is the slot of this
	 * control.
	 *
	 * @param trains
	 *            the items to check.
	 */
	final void attachAll(List<T> trains) {
		InterfaceSlot item = getItem();
		for (T train : trains) {
			// Slots are compared by identity.
			if (train.getTarget() == item) {
				attach(train);
			}
		}
	}

	@Override
	public String toString() {
		return "InterfaceItemAddressControl for " + getItem();
	}
}
