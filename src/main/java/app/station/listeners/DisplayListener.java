/*
 * Reports clock time as weekday, hour and minute, and a running flag.
 */
package app.station.listeners;

import app.util.Weekday;

public interface DisplayListener {

	void onTimeChanged(Weekday _weekday, int _hour, int _minute);

	void onRunningChanged(boolean _property);
	
}
