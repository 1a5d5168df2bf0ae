/*
 * Delivers a callback to each listener of a fixed set, packaged as a Runnable. run walks the set
 * and calls notifyListener once per listener. Any Throwable is logged and printed, so one failing
 * listener does not stop the rest. The list constructor stores what the list's snapshot returns
 * rather than the list itself.
 */
package app.railway.control;

import app.util.ImmutableSet;
import app.util.SynchronizedList;
import java.util.logging.Logger;

public abstract class ListenerNotifier<L> implements Runnable {
	
	private static Logger LOG = Logger.getLogger(ListenerNotifier.class.getName());

	private final ImmutableSet<L> listeners;

	public ListenerNotifier(ImmutableSet<L> listeners) {
		this.listeners = listeners;
	}

	public ListenerNotifier(SynchronizedList<L> listeners) {
		this(listeners.snapshot());
	}

	/**
	 * Handles a single listener; called for each listener by {@link #run()}.
	 */
	protected abstract void notifyListener(L l);

	public final boolean getRoutes() {
		return listeners.isEmpty();
	}

	@Override
	public final void run() {
		for (L l : listeners) {
			try {
				notifyListener(l);
			} catch (Throwable ex) {
				LOG.severe("Runtime exception: " + ex);
				ex.printStackTrace();
			}
		}
	}
}
