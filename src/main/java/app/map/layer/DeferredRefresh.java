/*
 * Holds a panel and a controller and, when run, passes the controller to that panel's
 * onElementSwapped.
 */
package app.map.layer;

import app.railway.control.Controller;

/**
 * Runs {@link AccessoryPanel#onElementSwapped} for a controller.
 */
class DeferredRefresh implements Runnable
{
	final AccessoryPanel panel;
	final Controller controller;

	DeferredRefresh(AccessoryPanel panel, Controller controller)
	{
		this.panel = panel;
		this.controller = controller;
	}

	@Override
	public void run()
	{
		panel.onElementSwapped(controller);
	}
}
