/*
 * Throws IllegalArgumentException naming the parameter when a required value is null.
 */
package app.util;

public class Preconditions
	{
	public static void checkNotNull(final String description,final Object value)
		{
		if (value==null)
			throw new IllegalArgumentException("Parameter '"+description+"' may not be null");
		}
	}
