/*
 * One callback, given the segment and its speed as a float.
 */
package app.station.listeners;

import app.railway.control.Segment;

/**
 * Speed events of segments.
 */
public interface SpeedListener extends Listener {

	void onSpeedChanged(Segment _segment, float _speed);

}
