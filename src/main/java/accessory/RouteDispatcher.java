/*
 * Base for route dispatchers: it owns a listener list, a named scheduled pool, a forwarding
 * listener and an enabled flag. dispatchMessage and dispatchState call every registered listener
 * in turn on the caller's thread.
 */
package accessory;

import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.railway.control.RouteController;
import app.railway.control.Scheduler;
import app.station.listeners.DataListener;
import app.util.SynchronizedList;

public abstract class RouteDispatcher <R extends RouteController> {

	protected final Scheduler executor;
	private final SynchronizedList<DataListener <R>> listeners;
	protected final DataListener <R> listener;
	/**
	 * Volatile, so a value written by setEnabled is seen by other threads without locking.
	 */
	private volatile boolean enabled;

	public RouteDispatcher() {
		listeners = SynchronizedList.empty();
		// Each instance creates its own pool; shutdown stops it.
		executor = ScheduledExecutor.createPool("Route executor",
				1, 5);
		listener = new ForwardingListener5(this);
	}

	public void shutdown() {
		executor.shutdown();
		// Listeners are cleared after the executor stops, so later dispatches reach no one.
		listeners.clear();
	}

	final void dispatchMessage(R controller,RouteMessage event) {
		for (DataListener<R> listener : listeners) {
			listener.onMessage(controller, event);
		}
	}

	final void dispatchState(R controller,RouteState info) {
		for (DataListener<R> listener : listeners) {
			listener.onStateChanged(controller, info);
		}
	}

	public final void addListener(DataListener <R> l) {
		listeners.add(l);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void removeListener(DataListener <R> l) {
		listeners.remove(l);
	}

	public final boolean isEnabled() {
		return enabled;
	}

}
