/*
 * Counts and reverses the bits of bytes through two 256-entry tables built once at class load;
 * callers mask their arguments to the byte they need.
 */
package app.util;

public final class BitUtils
	{
	private static final byte[] BIT_COUNTS=new byte[256];
	private static final byte[] REVERSE=new byte[256];
	static
		{
		for (int v=0;v<256;v++)
			{
			int count=0,reverse=0,mask=0x80;
			// mask falls from bit 7 as i rises, so bit 7-i lands at bit i: 0x01 reverses to 0x80.
			for (int i=0;i<8;i++,mask>>>=1)
				if ((v & mask)!=0)
					{
					count++;
					reverse|=1 << i;
					}
			BIT_COUNTS[v]=(byte)count;
			REVERSE[v]=(byte)reverse;
			}
		}

	public static int bitCountLowByte(final int value)
		{ return bitCountOfByte(value); }

	public static int reverseShortBits(final int value)
		{ return (reverseOfByte(value)<<8) | (reverseOfByte(value>>>8)); }

	public static int reverseLowByte(final int value)
		{ return reverseOfByte(value); }





	private static final int bitCountOfByte(final int value)
		{ return 0xff & BIT_COUNTS[value & 0xff]; }

	private static final int reverseOfByte(final int value)
		{ return 0xff & REVERSE[value & 0xff]; }
	}
