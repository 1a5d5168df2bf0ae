/*
 * Keeps a week-based clock: an atomic count of seconds from the start of the week, starting at -1,
 * plus an atomic running flag. Requests such as setModelTime, setPaused and the reset methods go
 * to the ClockSource, while the local values change only through setTime and setRunning, which
 * report whether anything changed. Each change notifies the StatusListeners first. Display
 * listeners then hear a running change, and hear a time change only when the whole minute differs.
 * Static helpers split a time value into day, hour, minute and second.
 */
package app.railway.control;

import app.station.listeners.DisplayListener;
import app.station.listeners.StatusListener;
import app.util.Slot;
import app.util.SynchronizedList;
import app.util.TimeFormat;
import app.util.Weekday;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class Clock {
	/**
	 * The day and week lengths are derived from the hour length when the class initializes: 86400
	 * and 604800 seconds.
	 */
	public static int SECONDS_PER_HOUR = 3600;
	public static int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
	public static int SECONDS_PER_WEEK = SECONDS_PER_DAY * 7;

	private final SynchronizedList<StatusListener> arrivalListeners = SynchronizedList.empty();
	private final SynchronizedList<DisplayListener> tickListeners = SynchronizedList.empty();
	private final ClockSource model;
	/**
	 * Seconds since the start of the week; -1 until the first setTime with another value.
	 */
	private final AtomicInteger time;
	private final AtomicBoolean running;
	private final Slot<Clock> observers;
	
	public Clock(ClockSource model) {
		this.model = model;
		this.time = new AtomicInteger(-1);
		this.running = new AtomicBoolean(false);
		this.observers = new Slot<Clock>(this);
	}

	public static final int secondOfDay(int time) {
		// No range check is made: a negative time gives a negative result, so -1 stays -1.
		return time % SECONDS_PER_DAY;
	}

	public static final int toSeconds(Weekday day, int secondInDay) {
		// secondInDay is reduced modulo one day first, so 90000 adds 3600 to the day's start.
		return day.getValue() * SECONDS_PER_DAY + secondInDay % SECONDS_PER_DAY;
	}

	public static final int hourOf(int time) {
		// Hour within the day, e.g. 90061 seconds is 25 whole hours, reported as 1.
		return (time / SECONDS_PER_HOUR) % 24;
	}

	public static int currentSecondOfWeek() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		// Calendar numbers Sunday 1 to Saturday 7, so Sunday maps to 6 and Saturday to 5.
		int day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		// Uses the default time zone of Calendar.getInstance; e.g. Tuesday 01:02:03 gives
		// ((1*24+1)*60+2)*60+3 = 90123.
		return ((day * 24 + hour) * 60 + minute) * 60  + second;
	}

	/**
	 * @param time will be rounded down to full minute value
	 */
	public static final int minuteOf(int time) {
		// e.g. 3725 seconds is 62 whole minutes, reported as 2.
		return (time / 60) % 60;
	}
	
	public static final int secondOf(int time) {
		return time % 60;
	}

	public static final Weekday dayOf(int time) {
		// Whole days since the week start; an unset time of -1 divides to day 0.
		return Weekday.of(time / SECONDS_PER_DAY);
	}

	/**
	 * Runs for every time and running change, always before the display listeners.
	 */
	void notifyListeners() {
		for (StatusListener listener : arrivalListeners) {
			listener.onClockChanged(this);
		}
	}

	public void addTickListener(DisplayListener listener) {
		tickListeners.add(listener);
	}

	public void addTimeListener(StatusListener listener) {
		arrivalListeners.add(listener);
	}

	void notifyTimeChanged(Weekday day, int hour, int minute) {
		for (DisplayListener listener : this.tickListeners) {
			listener.onTimeChanged(day, hour, minute);
		}
	}

	void notifyRunning(boolean value) {
		for (DisplayListener listener : this.tickListeners) {
			listener.onRunningChanged(value);
		}
	}

	public boolean matches(Timestamp ts) {
		// A timestamp without a minute never matches.
		if (ts.hasNoMinute()) {
			return false;
		}
		// Checks the minute and, when the timestamp has one, the hour; its day set is not checked.
		// E.g. time 3725 is minute count 62 and hour 1, matching 01:02 or --:02.
		int time = getTime() / 60;
		int hour = time / 60;
		return ts.getMinute() == time % 60 && (!ts.hasHour() || ts.getHour() == hour % 24);
	}

	public final String getTimeString() {
		return TimeFormat.formatTime(getTime());
	}

	public void removeTickListener(DisplayListener listener) {
		tickListeners.remove(listener);
	}

	public void removeTimeListener(StatusListener listener) {
		arrivalListeners.remove(listener);
	}
	
	public boolean setRunning(boolean value) {
		// getAndSet swaps atomically, so when two calls set the same value only one reports a
		// change and notifies.
		if (running.getAndSet(value) == value) { // no change
			return false;
		} else {
			notifyListeners();
			notifyRunning(value);
			return true;
		}
	}

	public void setPaused(boolean paused) {
		model.setPaused(paused);
	}

	/**
	 * @return second of the day
	 */
	public int getDayTime() {
		return secondOfDay(time.get());
	}

	public int getMinuteOfDay() {
		return secondOf(time.get());
	}

	public int getTime() {
		return time.get();
	}
	
	public void setModelTime(int value) {
		model.setTimeValue(value);
	}

	public TimeConfig getTimeConfig() {
		return model.getConfig();
	}
	
	public boolean setTime(int newTime) {
		// Atomic swap; only the call that actually changed the value notifies.
		int oldTime = time.getAndSet(newTime);
		if (oldTime == newTime) { // no change
			return false;
		} else {
			notifyListeners();
			// Compares whole minutes: 119 to 120 crosses into minute 2 and notifies, while 120 to
			// 150 does not.
			int minute = oldTime / 60;
			int newMinute = newTime / 60;
			if (minute != newMinute) {
				// Splits the new minute count, e.g. newTime 90123 gives minute count 1502 and hour
				// count 25, so day index 1, hour 1, minute 2.
				int hour = newMinute / 60;
				notifyTimeChanged(Weekday.of(hour / 24), hour % 24, newMinute % 60);
			}
			return true;
		}
	}

	public Weekday getTimeOfDay() {
		return dayOf(time.get());
	}

	public boolean isRunning() {
		return running.get();
	}

	public void resetToModelTime() {
		// Sends the end of the configured range to the model; the local time changes only when
		// setTime is called.
		setModelTime(model.getConfig().getRange().getEnd());
	}

	public void resetToNow() {
		setModelTime(Clock.currentSecondOfWeek());
	}

	public void clearTime() {
		// -1 is the same unset marker the constructor uses.
		setModelTime(-1);
	}

	public void toggleRunning() {
		// Asks the model to pause a running clock and to resume a paused one; the local flag itself
		// changes only through setRunning.
		setPaused(isRunning());
	}
	
	@Override
	public String toString() {
		return getTimeString();
	}
	
}
