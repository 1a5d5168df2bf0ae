package app.accessory.feedback;

import app.control.Checksum;
import app.message.bytes.SizedMessage;

/**
 * Encoded message for feedback adapter.
 */
public final class Message extends SizedMessage
{
	private Message(byte[] data)
	{
		super(data);
	}

	/**
	 * Builder.
	 * @param query the alternating bit of the request
	 * @param fault sets the fault bit, short form only
	 * @param hold sets the hold bit, short form only
	 * @param data array of elements, the low seven bits of each are used.
	 */
	public static final Message build(boolean query, boolean fault, boolean hold, int... data)
	{
		final int dataLength = data != null ? data.length : 0;
		// At most 39 elements fit: the long form encodes 8 plus up to 31 in the header.
		if (dataLength > 39)
		{
			throw new IllegalArgumentException("Message size to big " + dataLength);
		}
		int tag = 0;
		// Set the data size
		int dataSize = dataLength & 7;
		// Short form is used for 0 to 7 elements and sets bit 8. Fault and hold bits only exist in
		// this form. For example, 3 elements with fault give tag 8|3|32 = 43.
		if (dataLength < 8)
		{
			tag = 8 | dataSize;
			if (fault)
			{
				tag |= 32;
			}
			if (hold)
			{
				tag |= 16;
			}
		}
		else
		{
			// Long form keeps bit 8 clear. For example, 20 elements give (12 & 24) << 1 = 16, and
			// 16 | 4 = 20; payloadLength decodes this as 4 + 8 + 8 = 20.
			tag = ((((dataLength - 8) & 24) << 1) | dataSize);
		}
		// Set the alternating bit
		if (query)
		{
			tag |= 64;
		}
		byte[] buffer = new byte[dataLength + 2];
		buffer[0] = (byte)tag;
		// Set the bytes
		for (int i = 0; i < dataLength; ++i)
		{
			int v = data[i];
			// Data bytes always have the high bit set and the header never does, so a reader can
			// find the header.
			buffer[i + 1] = (byte)((v & 127) | 128);
		}
		final int csIndex = dataLength + 1;
		buffer[csIndex] = checksum(buffer, 0, csIndex);
		return new Message(buffer);
	}

	static final Message slice(final byte[] buffer, final int start, final int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
		{
			data[i] = buffer[start + i];
		}
		return new Message(data);
	}

	/**
	 * Compute the checksum byte.
	 * @param buffer buffer with the content
	 * @param start content
	 * @param length content
	 * @return checksum
	 */
	private static byte checksum(final byte[] buffer, int start, int length)
	{
		int sum = Checksum.sum(buffer, start, length);
		// The checksum is the two's complement of the sum, so the low seven bits of the full
		// message sum to zero, as MessageReader checks. The high bit is then set like a data byte.
		sum = (~sum + 1);
		return (byte)(sum | 128);
	}

	private byte[] tail(int skip)
	{
		final int newLength = count() - skip;
		byte[] buffer = new byte[newLength];
		copyOut(skip, buffer, 0, newLength);
		return buffer;
	}

	private int header()
	{
		return getUnsignedByte(0);
	}

	@Override
	public final int payloadLength()
	{
		int tag = header();
		int dataSize = tag & 7;
		if ((tag & 8) == 0)
		{
			dataSize += (tag & 48) >>> 1;
			dataSize += 8;
		}
		return dataSize;
	}

	/**
	 * Transform to short B message
	 */
	public Oc32Message toBMessage()
	{
		// Drops the header and the first element, then rewrites the second element's low four bits
		// as the new first byte. For example, 0x85 becomes (5 << 2) | 3 = 23.
		byte[] buffer = tail(2);
		buffer[0] = (byte)(((buffer[0] & 0xF) << 2) | 3);
		return new Oc32Message(buffer);
	}

	/**
	 * Transform to short Z message
	 */
	public PM32Message toZMessage()
	{
		byte[] buffer = tail(2);
		// The same transform as toBMessage, but it keeps three bits and ORs in 1.
		buffer[0] = (byte)(((buffer[0] & 0x7) << 2) | 1);
		return new PM32Message(buffer);
	}

	public boolean isFault()
	{
		return (header() & 32) != 0;
	}

	/**
	 * Get transmitted i-th element as unsigned byte.
	 * @param index index of the element
	 * @return the low seven bits of the element
	 */
	public final int byteAt(int index)
	{
		return getUnsignedByte(index + 1) & 127;
	}

	/**
	 * Get transmitted i-th element on 14 bits, high first.
	 * @param index index of the first element
	 * @return the combined value
	 */
	public final int valueAt(int index)
	{
		// For example, elements 3 and 5 give 3 * 128 + 5 = 389.
		return (byteAt(index) << 7) | byteAt(index + 1);
	}

	public boolean isHold()
	{
		return (header() & 16) != 0;
	}

	public boolean isLongForm()
	{
		return (header() & 8) == 0;
	}

	public boolean isPositive()
	{
		return (header() & 64) != 0;
	}

	@Override
	public String toString()
	{
		final int length = count();
		StringBuilder buf = new StringBuilder(32 + 3 * length);
		buf.append("Message ");
		buf.append(" (");
		buf.append(length);
		buf.append(')');
		buf.append(isPositive() ? '+' : '-');
		if (isFault())
			buf.append(" F");
		if (isHold())
			buf.append(" H");
		buf.append(" : ");
		appendBytes(buf, 0);
		return buf.toString();
	}
}
