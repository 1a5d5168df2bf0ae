/*
 * Keeps the accessory registry and a synchronized set of error listeners. insertAt and replaceAt
 * both funnel into notifySlotChanged. It snapshots the listeners and passes a ParamCallTask with
 * the slot index and address to EventDispatcher.execute.
 */
package accessory;

import app.railway.control.Address2;
import app.railway.control.EventDispatcher;
import app.railway.control.Throttle;
import app.station.listeners.ErrorListener;
import app.util.ImmutableSet;
import app.util.SynchronizedList;

/**
 * Base of an accessory module (a page of decoder addresses of one interface), as EventSource is
 * of a feedback module: it keeps the accessory registry and the listeners told when a slot's
 * accessories change.
 */
public abstract class SignalTaskDispatcher implements Throttle {
	private final SynchronizedList<ErrorListener> pending = SynchronizedList.empty();

	/**
	 * The field is protected and not final, so subclasses may replace the registry after
	 * construction.
	 */
	protected RouteTrackerListener queue;

	protected SignalTaskDispatcher(RouteTrackerListener device) {
		this.queue = device;
	}

	public final void addListener(ErrorListener listener) {
		pending.add(listener);
	}

	public final void removeListener(ErrorListener listener) {
		pending.remove(listener);
	}

	/**
	 * A snapshot is taken, so a listener added after a notification is queued is not called for
	 * it.
	 */
	ImmutableSet<ErrorListener> getQueue() {
		return pending.snapshot();
	}

	/** An accessory at this slot reached its final state (AccessoryManager.insertItemsAt). */
	public final void insertAt(int index, Address2 address) {
		notifySlotChanged(index, address);
	}

	/** An accessory at this slot started changing or took an intermediate state. */
	public final void replaceAt(int index, Address2 address) {
		// A final state and an intermediate state produce the same notification; listeners cannot
		// tell them apart by this call.
		notifySlotChanged(index, address);
	}

	/** Tells the listeners that the accessories at the slot of this address changed. */
	protected final void notifySlotChanged(int index, Address2 address) {
		EventDispatcher.execute(new ParamCallTask(this, getQueue(), index, address));
	}
}
