/*
 * Client clock whose three setters share one pattern. With a connection, the request is sent to
 * the server as a SET_TIME, PAUSE or SET_CONFIG message and nothing changes locally here. Without
 * a connection, the value is applied directly through the base class.
 */
package accessory;

import app.adapter.MessageSubtype;
import app.railway.control.TimeConfig;

/**
 * The client's clock: time, run state and configuration requests go to the server, whose
 * answers (TIME_CHANGED, PAUSED, CONFIG_CHANGED) are stored through the base class.
 */
public final class TimedBoosterController extends AbstractController {

	public TimedBoosterController(TaskHost host) {
		super(host);
	}

	@Override
	public void setTimeValue(int time) {
		// The connection is read once, so the null check and the send use the same reference.
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendTime(MessageSubtype.SET_TIME, time);
		} else {
			setTimeIfChanged(time);
		}
	}

	@Override
	public void setPaused(boolean paused) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendTimeFlag(MessageSubtype.PAUSE, paused);
		} else {
			updatePaused(paused);
		}
	}

	@Override
	public void setConfig(TimeConfig value) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendTimeEvent(MessageSubtype.SET_CONFIG, value);
		} else {
			updateConfig(value);
		}
	}
}
