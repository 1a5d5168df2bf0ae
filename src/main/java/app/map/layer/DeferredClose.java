/*
 * Holds a listener and a controller and, when run, passes the controller to the listener's panel
 * through onElementRemoved.
 */
package app.map.layer;

import app.railway.control.Controller;

/**
 * Runs {@link AccessoryPanel#onElementRemoved} for a controller.
 */
class DeferredClose implements Runnable
{
	final ControlListener listener;
	final Controller controller;

	DeferredClose(ControlListener listener, Controller controller)
	{
		this.listener = listener;
		this.controller = controller;
	}

	@Override
	public void run()
	{
		// The panel is read from the listener at run time.
		listener.control.onElementRemoved(controller);
	}
}
