/*
 * Keeps the clock's state and sends each real change to connected clients. The time and the
 * running flag live in the Clock built over this object, and the configuration lives in an atomic
 * reference. Each setter first stores the value and learns whether it differed. Only when it
 * changed, and an info server with clients exists, does the setter send one message of the
 * matching subtype; an unchanged value sends nothing. Reads go straight to the Clock or the
 * reference.
 */
package accessory;

import app.adapter.MessageSubtype;
import app.railway.control.Clock;
import app.railway.control.ClockSource;
import app.railway.control.TimeConfig;
import app.station.listeners.ClockListener;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the layout clock (ClockSource). The time (seconds of the week, -1 before the clock is
 * set) and whether it runs are held by the Clock view, which updatePaused/isPaused read and write as
 * the paused flag (sent as PAUSED); the configuration (speed factor and day range) is held here. Changes are passed on to connected clients. The server's TimeScheduler advances
 * the time; a client's TimedBoosterController forwards requests to its server.
 */
public abstract class AbstractController extends ListenableRegistry<ClockListener> implements ClockSource {

	/**
	 * Created in the constructor with this controller as its argument; every time and
	 * running-state read or write goes through it.
	 */
	private final Clock clock;
	/**
	 * Atomic so that updateConfig can swap the value and get the replaced one in a single step,
	 * without a lock, for its equality test.
	 */
	private final AtomicReference<TimeConfig> config;

	protected AbstractController(TaskHost host) {
		super(host);
		this.clock = new Clock(this);
		// (0, 0) is TimeConfig's default range, which contains every time of day (TimeRange.of takes
		// bounds within the day)
		this.config = new AtomicReference<>(TimeConfig.of(1, 0, 0));
	}

	@Override
	public final Clock getClock() {
		return clock;
	}

	@Override
	public final TimeConfig getConfig() {
		return config.get();
	}

	@Override
	public final int getTimeValue() {
		return clock.getTime();
	}

	@Override
	public final boolean isPaused() {
		// Paused is the inverse of running, so updatePaused(true) stores running as false.
		return !clock.isRunning();
	}

	/**
	 * Stores the time; clients hear of a change.
	 */
	@Override
	public final boolean setTimeIfChanged(int time) {
		boolean changed = clock.setTime(time);
		if (changed) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendTime(MessageSubtype.TIME_CHANGED, time);
			}
		}
		return changed;
	}

	/**
	 * Stores the paused flag; clients hear of a change.
	 */
	@Override
	public final boolean updatePaused(boolean paused) {
		boolean changed = clock.setRunning(!paused);
		if (changed) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendTimeFlag(MessageSubtype.PAUSED, paused);
			}
		}
		return changed;
	}

	/**
	 * Stores the configuration; clients hear of a change.
	 */
	@Override
	public final boolean updateConfig(TimeConfig value) {
		TimeConfig old = config.getAndSet(value);
		boolean changed = !value.equals(old);
		if (changed) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendTimeEvent(MessageSubtype.CONFIG_CHANGED, value);
			}
		}
		return changed;
	}
}
