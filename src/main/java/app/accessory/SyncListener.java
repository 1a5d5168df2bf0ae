/*
 * Listens to the clock and pushes the current time to the device on any time or running change.
 * I/O failures are routed to the factory's onError instead of escaping into the clock's callback;
 * other exceptions propagate.
 */
package app.accessory;

import app.station.listeners.DisplayListener;
import app.util.Weekday;

import java.io.IOException;

class SyncListener implements DisplayListener
{
	final AccessoryController controller;
    final AccessoryFactory factory;

    //===============================================================================================================================================
	
	SyncListener(AccessoryController controller, AccessoryFactory factory)
	{
		this.controller = controller;
		this.factory = factory;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	private void syncTime()
	{
		try
		{
			controller.sendTime();
		}
		catch(final Exception ex)
		{
			// An IOException can only arrive undeclared here; anything else is passed on
			if(!(ex instanceof IOException))
				throw ex;

			// The cast holds because every other exception was rethrown above.
			factory.onError((IOException)ex);
		}
	}
	
	//===============================================================================================================================================
	
	@Override
	public void onTimeChanged(Weekday day, int hours, int minutes)
	{
		syncTime();
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onRunningChanged(boolean enabled)
	{
		syncTime();
	}
}
