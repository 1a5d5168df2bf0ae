/*
 * Keeps the set of relay task holders registered under one address and makes sure at most one of
 * them is active. The set is an immutable value that is swapped as a whole under the object's lock
 * when relays are added or removed. Readers take the current set through getRelays.
 */
package app.accessory.feedback;

import app.railway.control.AccessoryState;
import app.railway.control.InterlockingService;
import app.railway.control.TaskHolder;
import app.util.ImmutableSet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the relays sharing one address.
 */
public final class AddressedRelays extends RelayTracker {

	private static Logger LOGGER = Logger.getLogger(AddressedRelays.class.getName());

	private final int address;

	/**
	 * The whole set is replaced on every change, so a reader keeps a consistent view even if the
	 * field is swapped afterwards.
	 */
	private ImmutableSet<TaskHolder> relays;


	public AddressedRelays(InterlockingService serviceSubset, int address) {
		super(serviceSubset);
		this.address = address;
		this.relays = ImmutableSet.empty();
	}



	public synchronized ImmutableSet<TaskHolder> getRelays() {
		return relays;
	}


	/**
	 * Set all relays to same state s.t. there is only one active.
	 */
	public void resetRelays() {
		boolean hasActive = false;
		for (TaskHolder rly: relays) {
			// The first relay found active is claimed, and each later active relay is switched to
			// its inactive state. For example, with three relays all active, the first is claimed
			// and the other two are deactivated.
			if (isActiveFor(rly, (AccessoryState)rly.getState())) {
				if (hasActive) {
					// inactivate
					rly.applyState(stateFor(rly, false));
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.fine("Relay '" + rly.getName() + " made inactive on init");
					}
				}
				else {
					// make first active relay a claim
					claim(rly);
					hasActive = true;
				}
			}
		}
	}



	public boolean isEmpty2() {
		return getRelays().isEmpty();
	}



	synchronized boolean addRelay(TaskHolder val) {
		final ImmutableSet<TaskHolder> tmp = relays;
		this.relays = tmp.plus(val);
		// The change is reported by comparing the set reference before and after plus.
		return relays != tmp;
	}



	public int getRelayCount() {
		return getRelays().size();
	}




	/**
	 * Like addRelay, this reports a change by reference comparison of the old and new set.
	 */
	synchronized boolean removeRelay(TaskHolder val) {
		final ImmutableSet<TaskHolder> tmp = relays;
		this.relays = tmp.minus(val);
		return relays != tmp;
	}





	@Override
	public String toString() {
		return "Address=" + address + ", relays=" + relays;
	}

}
