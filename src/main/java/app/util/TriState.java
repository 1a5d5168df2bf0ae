/*
 * of never yields UNKNOWN, and isTrue is false for both FALSE and UNKNOWN.
 */
package app.util;

/**
Three states: unknown, true, false.
*/
public enum TriState
	{
	UNKNOWN,
	FALSE,
	TRUE;

	public static TriState of(final boolean value)
		{ return value ? TRUE : FALSE; }

	public boolean isTrue()
		{ return this==TRUE; }

	public boolean isKnown()
		{ return this!=UNKNOWN; }
	}
