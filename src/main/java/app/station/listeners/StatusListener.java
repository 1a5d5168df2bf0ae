/*
 * A single callback reporting a changed clock.
 */
package app.station.listeners;

import app.railway.control.Clock;

public interface StatusListener {

	void onClockChanged(Clock _item);
	
	
}
