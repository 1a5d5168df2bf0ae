/*
 * Route listener for a SelectionPanel. Adding a route, or changing one of its active properties,
 * calls the panel's onCancel. A disposed route is not handled at once: it is queued on the panel's
 * executor as a ControlUpdateTask, which later calls the panel's onRemoved.
 */
package app.map.layer;

import app.railway.control.Attribute2;
import app.railway.control.BlockProperty;
import app.railway.control.Route;
import app.station.listeners.EmptyListener;

class ControlListener2 extends EmptyListener {

	final SelectionPanel panel;

	ControlListener2(final SelectionPanel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public void onAdded(final Route item) {
		//
		panel.onCancel();
	}

	@Override
	public void onPropertyChanged(final Route origin, final BlockProperty prop,
						final Object data) {
		//
		if (prop.isActive()) panel.onCancel();
	}

	@Override
	public void notifyDisposed(final Attribute2 item) {
		//
		scheduleUpdate((Route) item);
	}

	/** Hands the update to the panel's executor. */
	public void scheduleUpdate(final Route update) {
		//
		panel.execute(new ControlUpdateTask(this, update));
	}
}
