/*
 * Layout listener that resets its ItemManager whenever the layout reports an update. The layout
 * passed in is not inspected.
 */
package accessory;

import app.railway.control.LayoutController;
import app.station.listeners.LayoutAdapter;

/**
 * ItemManager's layout listener (as app.map.layer.RefreshListener is a widget's): on a layout
 * update the automatic signals of the blocks are reset.
 */
class RefreshAdapter extends LayoutAdapter {

	final ItemManager owner;

	RefreshAdapter(final ItemManager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onUpdate(final LayoutController layout) {
		owner.reset();
	}
}
