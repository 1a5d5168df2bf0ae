/*
 * Makes a condition that fires when a clock reaches a stored timestamp. handle wraps a
 * ChangeListener in an inner session. Once opened, the session registers for the clock's ticks and
 * calls onChange whenever the reported weekday, hour and minute match the timestamp; close removes
 * it again. Both steps do nothing when the timestamp has no minute, which is what isActive
 * reports. Two conditions are equal when their timestamps are the same time.
 */
package app.railway.control;

import app.station.listeners.DisplayListener;
import app.util.Weekday;

public final class TimeCondition extends SignalHandler {

	final class Listener implements DisplayListener, SignalSession {

		private final ChangeListener listener;

		public Listener(ChangeListener listener) {
			this.listener = listener;
		}

		@Override
		public void onTimeChanged(Weekday weekday, int hour, int min) {
			if (getTime().matches(weekday, hour, min)) {
				listener.onChange(this, null);
			}
		}

		@Override
		public void onRunningChanged(boolean on) {
		}

		@Override
		public boolean accept(SpeedSource propagator) {
			// Ignores the propagator and answers whether the clock matches the timestamp right
			// now.
			return getTrack().matches(getTime());
		}

		@Override
		public void open() {
			// open and close apply the same isActive test, so registration and removal pair up as
			// long as that answer does not change in between.
			if (isActive()) {
				getTrack().addTickListener(this);
			}
		}

		@Override
		public void close() {
			if (isActive()) {
				getTrack().removeTickListener(this);
			}
		}
	}

	// Fields

	private final Clock track;
	private final Timestamp time;

	public TimeCondition(Clock track, Timestamp time) {
		this.track = track;
		this.time = time;
	}

	@Override
	public SignalSession handle(ChangeListener listener) {
		return new Listener(listener);
	}

	@Override
	public Category getCategory() {
		return Category.TIME;
	}

	@Override
	public boolean isActive() {
		return !this.time.hasNoMinute();
	}

	public Timestamp getTime() {
		return time;
	}

	public Clock getTrack() {
		return track;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || TimeCondition.class != obj.getClass())
			return false;
		final TimeCondition other = (TimeCondition) obj;
		return this.time.isSameTime(other.time);
	}

	@Override
	public int hashCode() {
		return time.hashCode();
	}

	@Override
	public String toString() {
		return "Time=" + time.format();
	}
}
