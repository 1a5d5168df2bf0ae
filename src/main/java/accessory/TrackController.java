/*
 * Listener base that, on start, registers itself with the switchboard of the controller's signal
 * and forwards each change to onLayoutChanged; stop unregisters it. start does nothing while a
 * board is held, so repeated starts never register twice.
 */
package accessory;

import app.map.item.AbstractListener;
import app.map.item.Switchboard;
import app.railway.control.RouteSource;

/**
 * Base of the layout server (InfoServer): holds the controller it serves and, while started,
 * follows the switchboard of the controller's callback, so that onLayoutChanged runs on every
 * switchboard change.
 */
public abstract class TrackController extends AbstractListener {

	private final BaseController controller;

	private Switchboard board;

	protected TrackController(final BaseController controller) {
		this.controller = controller;
	}

	public BaseController getController() {
		return controller;
	}

	public void start() {
		final RouteSource callback = controller.getSignal();
		// With no signal, or while already started, there is nothing to do.
		if (callback != null && board == null) {
			board = callback.getLayout();
			// A signal without a layout leaves board null, so a later start tries again.
			if (board != null) {
				board.addListener(this);
			}
		}
	}

	public void stop() {
		// board is cleared before the listener is removed, so a start called afterwards can
		// register afresh.
		final Switchboard current = board;
		board = null;
		if (current != null) {
			current.removeListener(this);
		}
	}

	@Override
	public final void onChange(final Switchboard changed) {
		onLayoutChanged(changed);
	}

	/**
	 * Called with the switchboard that changed.
	 */
	protected abstract void onLayoutChanged(Switchboard board);
}
