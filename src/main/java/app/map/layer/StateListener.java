/*
 * Route listener for a SelectionItem: an added control state cancels the item, and a disposed one
 * is handed to the item's execute as an ApplyTask.
 */
package app.map.layer;

import app.railway.control.Attribute2;
import app.railway.control.ControlState;
import app.station.listeners.EmptyRouteListener;

class StateListener extends EmptyRouteListener {
	final SelectionItem owner;

	StateListener(SelectionItem owner) {
		super();

		this.owner = owner;
	}

	/** @see EmptyRouteListener#onAdded(ControlState) */
	@Override
	public void onAdded(ControlState control) {
		this.owner.onCancel();
	}

	/** @see EmptyRouteListener#notifyDisposed(Attribute2) */
	@Override
	public void notifyDisposed(Attribute2 property) {
		dispatchState((ControlState)property);
	}

	public void dispatchState(ControlState control) {
		this.owner.execute(new ApplyTask(this, control));
	}

}
