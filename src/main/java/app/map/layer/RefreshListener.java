/*
 * Layout listener that repaints its PanelWidget: each onUpdate calls the owner's refresh, ignoring
 * the controller passed in.
 */
package app.map.layer;

import app.railway.control.LayoutController;
import app.station.listeners.LayoutAdapter;

/**
 * Repaints the owner on updates.
 * 
 */
class RefreshListener extends LayoutAdapter {

	final PanelWidget owner;

	RefreshListener(final PanelWidget owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onUpdate(final LayoutController data) {
		//
		owner.refresh();
	}
}
