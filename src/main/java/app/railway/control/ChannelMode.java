/*
 * Enumerates coverage levels where SINGLE and DOUBLE count as partial, lying between NONE and ALL.
 */
package app.railway.control;

public enum ChannelMode {
	NONE, SINGLE, DOUBLE, ALL;

	final public boolean isPartial() {
		return this != NONE && this != ALL;
	}

	final public boolean isNone() {
		return this == NONE;
	}

	final public boolean isAll() {
		return this == ALL;
	}
}
