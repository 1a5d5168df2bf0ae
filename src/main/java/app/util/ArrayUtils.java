/*
 * Linear search, duplicate removal, range copying and random shuffling over a window of an Object
 * array given by offset and length. The search methods return positions relative to offset, and
 * deduplicateRange reuses lastIndexOf on the prefix it has already kept.
 */
package app.util;

import java.util.Random;

public final class ArrayUtils
	{
	static final Object[] EMPTY={};

	public static final int indexOf(final Object[] data,final int offset,final int length,final Object element)
		{
		// Nulls are matched with ==, so equals is only ever called on a non-null element.
		if (element==null)
			{
			for (int i=0;i<length;i++)
				if (data[offset+i]==null)
					return i;
			}
		else
			{
			for (int i=0;i<length;i++)
				if (element.equals(data[offset+i]))
					return i;
			}
		return -1;
		}

	public static final int indexOfIdentity(final Object[] data,final int offset,final int length,final Object element)
		{
		if (element==null)
			{
			for (int i=0;i<length;i++)
				if (data[offset+i]==null)
					return i;
			}
		else
			{
			for (int i=0;i<length;i++)
				if (element==data[offset+i]) // identity
					return i;
			}
		return -1;
		}

	public static final int lastIndexOf(final Object[] data,final int offset,final int length,final Object element)
		{
		if (element==null)
			{
			for (int i=length-1;i>=0;i--)
				if (data[offset+i]==null)
					return i;
			}
		else
			{
			for (int i=length-1;i>=0;i--)
				if (element.equals(data[offset+i]))
					return i;
			}
		return -1;
		}



	/**
	 * Keeps the first occurrence of each element, in order, and returns the new count; e.g.
	 * [a,b,a,c] becomes [a,b,c,null] with result 3.
	 */
	public static int deduplicateRange(final Object[] data,final int offset,final int length)
		{
		int newLength=1;
		for (int i=1;i<length;i++)
			{
			final Object element=data[offset+i];
			// Only the kept prefix [0,newLength) is searched, so each element is compared against
			// the survivors so far.
			if (lastIndexOf(data,offset,newLength,element)<0)
				{
				if (i!=newLength)
					data[offset+newLength]=element;
				newLength++;
				}
			}
		for (int i=newLength;i<length;i++)
			data[offset+i]=null; // Avoids memory leaks
		return newLength;
		}

	public static final Object[] deduplicate(final Object[] data)
		{
		final int newLength=deduplicateRange(data,0,data.length);
		// The input array itself comes back when nothing was removed; otherwise a shorter copy is
		// returned.
		return data.length!=newLength ? copyOfRange(data,0,newLength):data;
		}

	public static Object[] copyOfRange(final Object[] original,final int offset,final int length)
		{
		if (length==0)
			return EMPTY;
		final Object[] result=new Object[length];
		System.arraycopy(original,offset,result,0,length);
		return result;
		}





	public static void shuffle(final Object[] data)
		{ shuffleRange(data,0,data.length); }

	public static void shuffleRange(final Object[] data,final int offset,final int length)
		{
		if (length<2)
			return;
		final Random random=new Random(System.nanoTime());
		// Fisher–Yates: walking from the last slot down, slot i swaps with a random slot in 0..i,
		// itself included.
		for (int i=length-1;i>0;i--)
			{
			final int n=random.nextInt(i+1);
			if (n!=i)
				{
				final Object a=data[offset+i];
				data[offset+i]=data[offset+n];
				data[offset+n]=a;
				}
			}
		}
	}
