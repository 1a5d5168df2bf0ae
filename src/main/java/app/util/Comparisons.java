/*
 * Static equality and ordering helpers for primitives, objects and arrays that treat NaN as equal
 * to itself and null as equal to null.
 */
package app.util;

/**
Utilities for <code>equals</code> and comparisons.
*/
public final class Comparisons
	{
	/**
	 * Unlike equalsFloat, Float.compare orders -0.0 below +0.0 and puts NaN above every other
	 * value.
	 */
	public static int compareFloat(final float a,final float b)
		{ return Float.compare(a,b); }

	public static int compareInt(final int a,final int b)
		{ return a<b ? -1 : a==b ? 0 : 1; }

	/**
	 * Adding Long.MIN_VALUE flips the sign bit, which maps unsigned order onto signed order; e.g.
	 * -1, the largest unsigned value, becomes Long.MAX_VALUE and so ranks above 0.
	 */
	public static int compareUnsignedLong(final long a,final long b)
		{ return compareLong(a+Long.MIN_VALUE,b+Long.MIN_VALUE); }

	public static int compareLong(final long a,final long b)
		{ return a<b ? -1 : a==b ? 0 : 1; }



	/**
	Unlike <code>==</code>, <code>NaN</code> equals <code>NaN</code>; <code>+0.0</code> equals <code>-0.0</code>.
	*/
	public static boolean equalsFloat(final float a,final float b)
		{
		if (Float.isNaN(a))
			return Float.isNaN(b);
		else if (Float.isNaN(b))
			return false;
		else
			return a==b;
		}

	/**
	Unlike <code>==</code>, <code>NaN</code> equals <code>NaN</code>; <code>+0.0</code> equals <code>-0.0</code>.
	*/
	public static boolean equalsDouble(final double a,final double b)
		{
		if (Double.isNaN(a))
			return Double.isNaN(b);
		else if (Double.isNaN(b))
			return false;
		else
			return a==b;
		}

	public static boolean equalObjects(final Object a,final Object b)
		{ return a==null ? b==null : a.equals(b); }



	/**
	Compare the float arrays for values (not for reference), considering <code>NaN</code> values equal.
	*/
	public static boolean arraysEqualFloat(final float[] data,final float[] other)
		{
		if (data==null)
			return other==null;
		else if (other==null || data.length!=other.length)
			return false;
		// An array compared with itself is equal without the loop, even when it holds NaN.
		if (data!=other)
			for (int p=0,m=data.length;p<m;p++)
				if (!equalsFloat(data[p],other[p]))
					return false;
		return true;
		}

	/**
	 * Only the first size elements are compared; an array shorter than size makes the result
	 * false, while two nulls are equal for any size.
	 */
	public static boolean arraysEqualPrefix(final Object[] data,final Object[] other,final int size)
		{
		if (data==null)
			return other==null;
		else if (other==null || data.length<size || other.length<size)
			return false;
		if (data!=other)
			for (int p=0;p<size;p++)
				if (!equalObjects(data[p],other[p]))
					return false;
		return true;
		}
	}
