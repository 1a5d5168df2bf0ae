/*
 * Immutable hour and minute with the days they apply to, where a negative part is unset; an unset
 * minute makes the value NONE. parse reads text such as 07:30 or --.30, format writes it back with
 * two digits per part, and matches tests a given day and time. Ordering uses hour then minute,
 * equality also includes the day set, and the hash does not.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.DaySet;
import app.util.Values;
import app.util.Weekday;

/**
 * Hour and minute on a set of days; a negative part is unset
 */
public final class Timestamp implements Comparable<Timestamp>, LayoutMarker {
	/**
	 * Shared unset value; of and parse return it whenever no minute is given.
	 */
	public static final Timestamp NONE = new Timestamp(DaySet.ALL, -1, -1);
	
	private final DaySet day;
	private final int hour, minute;

	private Timestamp(DaySet day, int hour, int minute) {
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	
	public static Timestamp of(DaySet day, int hour, int minute) {
		// Any negative minute collapses to NONE, dropping the given days and hour.
		if (minute < 0) {
			return NONE;
		} else {
			return new Timestamp(day, hour, minute);
		}
	}

	public static Timestamp parse(DaySet day, String timeString) {
		// The colon is the separator, with a dot accepted when there is no colon; text with
		// neither gives NONE.
		int index = timeString.indexOf(':');
		if (index < 0) {
			index = timeString.indexOf('.');
			if (index < 0) {
				return NONE;
			}
		}
		// A negative parsed minute, including the -1 fallback, yields NONE.
		int minute = Values.parseInt(timeString.substring(index + 1), -1);
		if (minute < 0) {
			return NONE;
		}
		int hour;
		int i = 0;
		// Leading dashes mark an unset hour, so in --:30 both are skipped, i reaches the separator
		// and the hour stays -1.
		while (timeString.charAt(i) == '-') {
			i++;
		}
		if (i < index) {
			// e.g. 7:05 gives hour 7 and minute 5.
			hour = Values.parseInt(timeString.substring(i, index), -1);
		} else {
			hour = -1;
		}
		return new Timestamp(day, hour, minute);
	}

	private void appendPart(StringBuilder sb, int value) {
		// Unset parts print as two dashes, and values below 10 get a leading zero, so hour 7 and
		// minute 5 print as 07:05.
		if (value < 0) {
			sb.append('-');
			sb.append('-');
		} else {
			if (value < 10) {
				sb.append('0');
			}
			sb.append(value);
		}
	}
	
	public String format() {
		StringBuilder sb = new StringBuilder(5);
		appendPart(sb, hour);
		sb.append(':');
		appendPart(sb, minute);
		return sb.toString();
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}
	
	public DaySet getDay() {
		return day;
	}

	public boolean hasHour() {
		return this.hour >= 0;
	}

	public boolean hasNoMinute() {
		return this.minute < 0;
	}

	@Override
	public int compareTo(Timestamp o) {
		// An unset hour of -1 sorts before every set hour; the day set is ignored.
		if (hour < o.hour) {
			return -1;
		} else if (hour > o.hour) {
			return 1;
		} else {
			return Comparisons.compareInt(minute, o.minute);
		}
	}

	public boolean matches(Weekday day2, int hour2, int minute2) {
		// An hour of -1 matches any hour; the minute must be equal and the day must be in the set.
		return (hour == -1 || hour == hour2) && minute == minute2 && day.contains(day2);
	}

	public boolean isSameTime(Timestamp o) {
		return hour == o.hour && minute == o.minute && day.equals(o.day);
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (null == obj) {
			result = false;
		} else if (obj.getClass() != Timestamp.class) {
			result = false;
		} else {
			Timestamp other = (Timestamp) obj;
			result = isSameTime(other);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The hash ignores the day set, so equal timestamps still hash alike; e.g. 07:05 gives
		// 425.
		return hour * 60 + minute;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(16);
		sb.append("Timestamp ");
		appendPart(sb, hour);
		sb.append(':');
		appendPart(sb, minute);
		return sb.toString();
	}
	
}
