package app.map.layer;

import app.railway.control.Clock;
import app.station.listeners.StatusListener;

/**
 * Refreshes a clock control when its clock reports a change.
 */
class StateChangeListener implements StatusListener
{
	final ClockControl block;

	StateChangeListener(ClockControl block)
	{
		this.block = block;
	}

	@Override
	public void onClockChanged(Clock turnout)
	{
		// Refreshes at minute 0 and on every change for short scales, since seconds are only drawn
		// then.
		if (turnout.getMinuteOfDay() == 0 || ClockControl.hasShortRange(turnout))
			block.onDone();
	}
}
