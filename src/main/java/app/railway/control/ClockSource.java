/*
 * Contract of the model behind a Clock: it holds a time value, a paused flag and a TimeConfig, and
 * is Operable over ClockListener.
 */
package app.railway.control;

import app.station.listeners.ClockListener;

public interface ClockSource extends Operable<ClockListener> {
	void setTimeValue(int value);
	void setPaused(boolean paused);
	boolean updateConfig(TimeConfig config);
	void setConfig(TimeConfig config);
	boolean setTimeIfChanged(int time);
	boolean updatePaused(boolean paused);
	boolean isPaused();
	Clock getClock();
	TimeConfig getConfig();
	int getTimeValue();

}
