/*
 * Tile that shows and drives one Route. setSelected moves a ControlListener2 from the old route to
 * the new one and calls onCancel. accept draws the route's order when the route is on in control
 * mode. handleInput maps single clicks to switching on or off, reset, start and stop. A disposed
 * route comes back through onRemoved, and close detaches the listener.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.Attribute2;
import app.railway.control.Route;
import app.station.listeners.AccessoryListener;

public final class SelectionPanel extends BaseTile implements ControlMarker {
	//

	private final AccessoryListener listener;
	/** Item to update state from (on events) */
	private Route selected;

	/** Create. */
	public SelectionPanel() {
		super(Direction.NONE);
		this.listener = new ControlListener2(this);
	}

	public Route getDelegate() {
		return selected;
	}

	@Override
	public void accept(final ToolContext context) {
		//
		int state = -1;
		//
		final Route route = getDelegate();
		// state stays -1 unless in control mode with a route that is on; for example, an on route
		// with order 3 draws 3.
		if (context.getMode().isControl() && route != null) {
			if (route.isOn()) state = route.getOrder();
		}
		//
		validate();
		context.drawRoute(this, state);
	}

	/** Current route has disappeared? Hide info! */
	void onRemoved(final Route item) {
		//
		if (selected == item) setSelected(null);
	}

	@Override
	public boolean handleInput(final InputState state) {
		//
		if (!state.isSingleCount()) return false;

		// Primary clicks: an on route is reset if secondary is also set, otherwise switched off,
		// and an off route is switched on. Non-primary clicks act only on an on route: secondary
		// stops it, otherwise it starts.
		final Route route = getDelegate();
		if (route != null) {
			//
			if (state.isPrimary()) {
				//
				if (route.isOn()) {
					if (state.isSecondary())
						route.reset();
					else
						route.setOn(false);
				} else
					route.setOn(true);
			} else {
				if (route.isOn()) {
					if (state.isSecondary()) {
						route.stop();
					} else {
						route.start();
					}
				}
			}
		}

		return true;
	}

	/**
	 * Specify the item to view.
	 *
	 * @param item to expose
	 */
	public void setSelected(final Route item) {
		//
		final Attribute2 prev = selected;
		// Setting the route already shown does nothing, so the listener is never added twice to
		// the same route.
		if (prev != item) {
			//
			if (prev != null) prev.removeListener(listener);
			//
			selected = item;
			if (item != null) item.addListener(listener);
			//
			onCancel();
		}
	}

	@Override
	public void close() {
		//
		final Attribute2 item = selected;
		if (item != null) {
			//
			item.removeListener(listener);
			selected = null;
		}
		//
		super.close();
	}
}
