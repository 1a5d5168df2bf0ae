package app.map.layer;

import app.railway.control.Cancelable;
import app.railway.control.Clock;
import app.railway.control.LayoutController;
import app.railway.control.Scheduler;
import app.station.listeners.LayoutListener;

/**
 * Bound to one LayoutController; registers a repaint listener at construction.
 */
public abstract class PanelWidget extends TickDispatcher implements LayerRenderer {
	//

	/** Listener requesting repaints on updates. */
	private final LayoutListener listener;
	/** The current controller to sync with */
	private final LayoutController host;

	/**
	 * Assign controller and listener.
	 *
	 * @param controller of the parent panel
	 */
	protected PanelWidget(final LayoutController controller) {

		this.host = controller;
		// Listener just requests a repaint when refreshed.
		listener = new RefreshListener(this);
		// The listener stays registered until close runs.
		this.host.apply(listener);
	}

	@Override
	protected final Scheduler getScheduler() {
		//
		return host.getBlockList().getScheduler();
	}

	/**
	 * Tasks are wrapped so that, when due, they run through this widget's execute.
	 */
	@Override
	public final Cancelable schedule(final Runnable task, final int millis) {
		//
		return getScheduler().schedule(new DelayedRunnable(this, task), millis);
	}

	@Override
	public void addItem(final Item item) {
		// marking changed
		refresh();
	}

	//
	//
	//

	@Override
	public void close() {
		// The parent closes before the listener is handed back to the controller.
		super.close();
		// remove from controller
		host.applyUpdate(listener);
	}

	@Override
	public final Clock getClock() {
		//
		return host.getTrackState().getClock();
	}
}
