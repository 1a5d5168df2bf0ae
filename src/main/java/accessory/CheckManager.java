package accessory;

import app.util.DequeList;
import app.util.ImmutableList2;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks when positions are passed.
 * Clients may register for receiving an action when a certain position
 * border is passed.
 */
public final class CheckManager {

	/**
	 * Shared by all instances; Logger is safe for use from several threads.
	 */
	private static Logger logger = Logger.getLogger(ItemRegistry.class.getName());
	
	/** Orders {@link PositionTrigger} instances by position. */
	private static Comparator<PositionTrigger> comparator;
	
	static {
		comparator = new DirectedValueComparator();
	}
	
	/** Stores the checks ordered by position. */
	private final DequeList<PositionTrigger> checks;

	public CheckManager() {
		this.checks = DequeList.empty();
	}

	/** Finds a check by its name.
	 * @param name may be {@code null}
	 * @return the index in the {@code checks} list, or -1
	 */
	private int indexOf(String name) {
		// The list is sorted by position, not by name, so the name lookup has to scan the whole
		// list.
		int index = 0;
		for (PositionTrigger check : this.checks) {
			if (check.getName().equals(name))
				return index;
			index++;
		}
		return -1;
	}

	/** Removes all checks which have expired.
	 * @return a list with all passed checks
	 */
	private synchronized ImmutableList2<PositionTrigger> removeExpired(double position) {
		ImmutableList2<PositionTrigger> passed = ImmutableList2.empty();
		// The list is sorted by position, so passed checks can only sit at the front. The scan
		// stops at the first check not yet passed. A null peek ends it on an empty list.
		PositionTrigger first = this.checks.peek();
		while (first != null && first.isPassed(position)) {
			passed = passed.plus(this.checks.removeFirst());
			first = this.checks.peek();
		}
		return passed;
	}

	/**
	 * Returns all active checks.
	 * The returned list is not influenced by any actions being executed
	 * in parallel to this method. The checks are ordered by increasing
	 * position.
	 * @return all active checks
	 */
	public synchronized ImmutableList2<PositionTrigger> getChecks() {
		return ImmutableList2.copyOf(this.checks);
	}

	/**
	 * Detects expired checks and executes their actions.
	 * @param position a position in meters
	 */
	public void checkPosition(double position) {
		// Expired checks are taken out under the lock, and their actions run after it is released.
		// An action may therefore call back into this manager.
		for (PositionTrigger check : this.removeExpired(position)) {
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("Check %s succeeded at position %.3f m", check.getName(), position));
			Runnable action = check.getAction();
			if (action != null) {
				action.run();
			}
		}
	}

	/**
	 * Registers a check, replacing a former check with the same name.
	 * 
	 * @param check the check to register
	 */
	public synchronized void addCheck(PositionTrigger check) {
		String name = check.getName();
		int oldIndex = this.indexOf(name);
		// When the position is absent, binarySearch returns -(insertion point) - 1. For example,
		// -3 becomes insertion point 2.
		int newIndex = this.checks.binarySearch(check, comparator);
		if (newIndex < 0) {
			newIndex = -newIndex - 1;
		}
		if (oldIndex == newIndex) {	// replacement with same position
			this.checks.set(newIndex, check);
			if (logger.isLoggable(Level.FINE))
				logger.finer("Replace check "+name);
		} else {
			if (oldIndex >= 0) {
				this.checks.remove(oldIndex);
				// The search ran with the old check still listed. Removing it from before the
				// target shifts the target left: old 1 and new 4 give insert index 3.
				if (oldIndex < newIndex) {	// list shifted
					newIndex--;
				}
				if (logger.isLoggable(Level.FINER))
					logger.finer("Remove old check "+name);
			}
			this.checks.add(newIndex, check);
			if (logger.isLoggable(Level.FINER))
				logger.finer("Add check "+name);
		}
	}

	/**
	 * Removes all checks.
	 */
	public synchronized void clear() {
		this.checks.clear();
	}

	/**
	 * Shifts all positions by an arbitrary amount.
	 * 
	 * @param offset the shift in meters
	 */
	public synchronized void updatePositions(double offset) {
		int count = this.checks.size();
		for (int i = 0; i < count; i++) {
			PositionTrigger active = this.checks.get(i);
			// Checks are replaced in place without re-sorting, so the order stays valid only
			// because every check moves by the same offset.
			this.checks.set(i, active.shifted(offset));
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * This override returns the checks which have not yet expired.
	 */
	@Override
	public String toString() {
		// Goes through getChecks, so it takes the lock and prints a snapshot.
		return "Checks: " + this.getChecks();
	}
	
}
