/*
 * Keeps a bank of on/off feedback bits in one int, with a chain of RollingStock entries attached
 * to each bit. Hardware-side updates (updateMask, setFeedbackBit) change bits and then push the
 * new state into every entry on those bits. Entry-side updates (onStateChanged) set a bit from the
 * entry's own state. attachSignal and attachChain add and remove entries by address, and begin and
 * end events are queued through the inherited methods. The monitor guards bits and chains, while
 * entry callbacks and events run outside it.
 */
package accessory;

import app.railway.control.Address;
import app.railway.control.ChainNode;
import app.railway.control.ChildNode;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.util.TextFormatter;

public final class FeedbackModule extends EventSource {
	/**
	 * Head of the entry chain per bit; null means no entry. Its length is size().
	 */
	private final ChildNode[] entries;
	private final int firstIndex;
	/**
	 * Subtracted from an address value to get a bit index; also returned by max().
	 */
	private final int offset;
	/**
	 * Current bit states, guarded by this. Bit i stands for entry index i, so only indexes 0 to 31
	 * are distinct.
	 */
	private int bits;

	protected FeedbackModule(BlockManagerListener owner, int firstIndex, int offset, int size) {
		super(owner);
		this.firstIndex = firstIndex;
		this.offset = offset;
		entries = new ChildNode[size];
	}

	private static void applyState(RollingStock stock, TimedValue state) {
		// Disabled entries are skipped; when an occupancy-type entry turns off, its group is reset
		// to Occupancy.none().
		if (stock.isEnabled()) {
			stock.setStateChecked(state, true);
			if (!state.isOn() && stock.getType().isOccupancy()) {
				stock.assignGroup(Occupancy.none());
			}
		}
	}

	private synchronized boolean addFeedback(RollingStock entry, int bitIndex) {
		boolean result;
		ChildNode chainHead = entries[bitIndex];
		// The new entry is pushed to the front of the chain; an entry already present is rejected
		// and false is returned.
		if (chainHead == null || !chainHead.contains(entry)) {
			entries[bitIndex] = new ChildNode(entry, chainHead);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private synchronized boolean setBit(int bitId, boolean active) {
		int oldValue = bits;
		// Returns true only if the bit actually flipped: with bits 0b0100, setBit(2, true) leaves
		// 0b0100 and returns false.
		int mask = 1 << bitId;
		if (active) {
			bits |= mask;
		} else {
			bits &= ~mask;
		}
		return oldValue != bits;
	}

	private synchronized boolean removeFeedback(RollingStock entry, int bitIndex) {
		ChainNode chainHead = entries[bitIndex];
		if (chainHead != null) {
			// without returns the same head when the entry is absent, so comparing by identity
			// tells whether anything was removed.
			ChildNode newHead = (ChildNode) chainHead.without(entry);
			if (newHead != chainHead) {
				entries[bitIndex] = newHead;
				return true;
			}
		}
		return false;
	}

	@Override
	public final int size() {
		return entries.length;
	}

	@Override
	public synchronized ChildNode get(int index) {
		return entries[index];
	}

	protected void onStateChanged(RollingStock stock) {
		// Entries without an address are ignored. Otherwise the bit is the address minus the
		// offset field, e.g. offset 16 and address 18 give bit 2; an index outside 0..size()-1
		// changes nothing.
		Address assignment = stock.getAssignment();
		if (assignment != null) {
			boolean active = stock.getState().isOn();
			int offset;
			boolean changed;
			synchronized (this) {
				offset = assignment.getValue() - this.offset;
				if (offset < 0 || offset >= size()) {
					changed = false;
				} else {
					int oldValue = bits;
					int mask = 1 << offset;
					if (active) {
						bits |= mask;
					} else {
						bits &= ~mask;
					}
					changed = oldValue != bits;
				}
			}
			if (changed) {
				// The end event is queued outside the lock and only when the bit really flipped.
				queueEndEvent(offset);
			}
		}
	}

	public void attachSignal(RollingStock rollingStock, boolean suppress) {
		Address assignment = rollingStock.getAssignment();
		if (assignment != null) {
			// An entry added to a bit's chain queues a begin event; a duplicate queues nothing. If
			// the entry is enabled and not suppressed, the bit takes the entry's state; if it is
			// suppressed, the entry takes the module's current bit instead.
			int offset = assignment.getValue() - max();
			if (offset >= 0 && offset < size()) {
				boolean eventNeeded;
				boolean enabled = rollingStock.isEnabled();
				synchronized (this) {
					if (addFeedback(rollingStock, offset)) {
						if (!suppress && enabled) {
							boolean active = rollingStock.getState().isOn();
							setBit(offset, active);
						}
						eventNeeded = true;
					} else {
						eventNeeded = false;
					}
				}
				if (eventNeeded) {
					if (enabled && suppress) {
						rollingStock.setStateChecked(TimedValue.fromFlag(isSet(offset)), false);
					}
					queueBeginEvent(offset);
				}
			}
		}
	}

	public void attachChain(Address assignments, RollingStock rollingStock, boolean suppress) {
		// Walks the address list; for each in-range address whose chain held the entry, removes
		// it, clears the bit unless suppressed, and queues a begin event.
		while (assignments != null) {
			int offset = assignments.getValue() - max();
			if (offset >= 0 && offset < size() && removeFeedback(rollingStock, offset)) {
				if (!suppress) {
					setBit(offset, false);
				}
				queueBeginEvent(offset);
			}
			assignments = assignments.getNext();
		}
	}

	public boolean updateMask(int bitValues, int bitMask) {
		boolean changed;
		synchronized (this) {
			int mask = bitMask;
			// Only masked bits change: bits 0b1010, mask 0b0011, values 0b0001 give 0b1000 |
			// 0b0001 = 0b1001.
			int newValue = bits & ~mask | bitValues & mask;
			if (bits == newValue) {
				changed = false;
			} else {
				bits = newValue;
				changed = true;
			}
		}
		if (changed) {
			long time = System.currentTimeMillis();
			// One end event with index -1 is queued for the whole update, before the entries are
			// updated.
			queueEndEvent(-1);
			// One shared state object per value, created only when first needed
			TimedValue active = null;
			TimedValue inactive = null;
			int size = size();
			// Every masked bit with entries gets its state, including masked bits whose value did
			// not change.
			for (int i = 0; i < size; i++) {
				int item = 1 << i;
				if ((bitMask & item) != 0) {
					boolean newState = (item & bitValues) != 0;
					ChainNode feedbacks = get(i);
					if (feedbacks != null) {
						TimedValue state;

						if (newState) {
							if (active == null) {
								active = TimedValue.fromFlagAt(newState,time);
							}
							state = active;
						} else {
							if (inactive == null) {
								inactive = TimedValue.fromFlagAt(newState,time);
							}
							state = inactive;
						}
						do {
							applyState((RollingStock) feedbacks.getItem(), state);
							feedbacks = feedbacks.getNext();
						} while (feedbacks != null);
					}
				}
			}
		}
		return changed;
	}

	public boolean setFeedbackBit(int bitNum, boolean active) {
		// The chain is read under the same lock as the bit change; the entries are updated and the
		// event queued after it, and an unchanged bit does neither.
		ChainNode feedbacks;
		boolean eventNeeded;
		synchronized (this) {
			if (setBit(bitNum, active)) {
				feedbacks = get(bitNum);
				eventNeeded = true;
			} else {
				feedbacks = null;
				eventNeeded = false;
			}
		}
		if (eventNeeded) {
			if (feedbacks != null) {
				TimedValue state = TimedValue.fromFlagNow(active);
				do {
					applyState((RollingStock) feedbacks.getItem(), state);
					feedbacks = feedbacks.getNext();
				} while (feedbacks != null);
			}
			queueEndEvent(bitNum);
		}
		return eventNeeded;
	}

	@Override
	public final int min() {
		return firstIndex;
	}

	@Override
	public int max() {
		return offset;
	}

	public synchronized boolean isSet(int index) {
		return (bits & (1 << index)) != 0;
	}

	public final synchronized int getBits() {
		return bits;
	}

	@Override
	public String toString() {
		return "Feedback module " + firstIndex + TextFormatter.toBinary(getBits(), 16, ", value=");
	}
}
