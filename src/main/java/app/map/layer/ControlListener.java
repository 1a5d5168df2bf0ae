/*
 * Relays a controller's station events to one accessory panel. Additions, reservations, property
 * changes and other changes each map to a panel handler, while removals, whether direct or through
 * disposal, are wrapped in a DeferredClose and passed to the panel's execute.
 */
package app.map.layer;

import app.railway.control.Attribute2;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;
import app.station.listeners.BaseStationListener;

/**
 * Forwards controller events to an accessory panel.
 */
class ControlListener extends BaseStationListener
{
	/**
	 * Package-private so that DeferredClose can reach the panel.
	 */
	final AccessoryPanel control;

	ControlListener(AccessoryPanel control)
	{
		this.control = control;
	}

	@Override
	public void onAdded(Controller controller)
	{
		control.onStateChanged(controller);
	}

	@Override
	public void onReserved(Controller controller, Reservation lock)
	{
		control.onReset();
	}

	@Override
	public void onPropertyChanged(Controller controller, LayoutProperty property,
			Object old)
	{
		control.onElementEvent(controller, property);
	}

	@Override
	public void onChanged(Controller controller)
	{
		control.onElementChanged(controller);
	}

	@Override
	public void notifyDisposed(Attribute2 attribute)
	{
		// Casts to Controller, so only controllers may arrive here; it then takes the onRemoved
		// path.
		onRemoved((Controller) attribute);
	}

	@Override
	public void onRemoved(Controller controller)
	{
		control.execute(new DeferredClose(this, controller));
	}
}
