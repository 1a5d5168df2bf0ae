/*
 * Immutable value pairing an address number with an AccessoryState3 direction. The static
 * factories hand out the two shared zero-number instances, bothWays and noDirection, instead of
 * allocating new ones. toString writes the number followed by a 'g' or 'r' direction letter.
 * Equality compares the number by value and the direction by identity, so a shared instance and a
 * freshly built one with the same content are equal.
 */
package app.railway.control;

import app.control.SessionMarker;
import java.io.Serializable;

/**
 * A route address with its direction.
 * 
 * 
 */
public final class Address2 implements SessionMarker,Serializable
{
	/**
	 * Commonly used, avoid overhead.
	 */
	public final static Address2 bothWays = new Address2(0, AccessoryState3.BOTH);
	
	/**
	 * Accepts nothing.
	 */
	public static final Address2 noDirection = new Address2(0, AccessoryState3.NONE);

	public static Address2 of(int number)
	{
		return number == 0 ? bothWays : new Address2(number, AccessoryState3.BOTH);
	}

	public static Address2 of(int number, AccessoryState3 direction)
	{
		// Number zero with BOTH or NONE reuses the shared constants. Zero with any other direction
		// gets a new instance, and so does every non-zero number; for example of(5, BOTH) is never
		// shared.
		return number == 0 ? (direction.isBoth() ? bothWays : (direction.isNone() ? noDirection : new Address2(0, direction))) : new Address2(number, direction);
	}
	
	public static void appendDirection(StringBuilder buf, AccessoryState3 direction)
	{
		char ch;
		if (direction.isGreen())
		{
			ch = 'g';
		}
		else if (direction.isRed())
		{
			ch = 'r';
		}
		else
		{
			// A direction that is neither green nor red appends no letter, leaving only the number
			// after "Address: ".
			return;
		}
		buf.append(ch);
	}

	/**
	 * Conditionally construct. 
	 * 
	 * @param number the address number
	 * @return address without direction
	 */
	public static Address2 ofNoDirection(int number)
	{
		return number == 0 ? noDirection : new Address2(number, AccessoryState3.NONE);
	}

	private final int number;
	private final AccessoryState3 direction;

	private Address2(int number, AccessoryState3 direction)
	{
		this.number = number;
		this.direction = direction;
	}

	public AccessoryState3 getDirection()
	{
		return direction;
	}

	public int getNumber()
	{
		return number;
	}

	public boolean isBothWays()
	{
		return direction.isBoth();
	}

	public boolean isZero() 
	{
		return this.number == 0;
	}

	// --------------- object services -----------------------

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Address2 other = (Address2) obj;
		return number == other.number && direction == other.direction;
	}

	@Override
	public int hashCode() {
		// The direction's hash is XORed with the number, so addresses that differ in either part
		// usually hash apart.
		return number ^ direction.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("Address: ");
		buf.append(this.number);
		appendDirection(buf, direction);
		return buf.toString();
	}
}
