package app.accessory.feedback;

import app.project.Version;

/**
 * Address of a feedback unit within a type/channel pair.
 */
public final class DeviceAddress
{
	private final DeviceType	type;	///< Type of the feedback unit.
	private final Version			channel;	///< Channel of the feedback unit.
	private final int				number;		///< The number of the feedback unit.

	/**
	 * Constructor
	 * @param type The type of feedback unit.
	 * @param channel The channel of the feedback unit.
	 * @param number The number of the feedback unit.
	 */
	public DeviceAddress(DeviceType type, Version channel, int number)
	{
		this.type = type;
		this.channel = channel;
		this.number = number;
	}

	/**
	 * Gets the base number
	 */
	public int getNumber()
	{
		return number;
	}

	/**
	 * Is the feedback unit of the same type, number and channel as the other address.
	 * @param other the address to compare with.
	 * @return true if type, number and channel are the same, otherwise false.
	 */
	public boolean matches(DeviceAddress other)
	{
		// Type and number are compared before the channel. Two addresses are equal only when all
		// three match.
		return type == other.type && number == other.number && channel.sameAs(other.channel);
	}

	/**
	 * @return the type
	 */
	public DeviceType getType()
	{
		return type;
	}

	/**
	 * @return the channel
	 */
	public Version getChannel()
	{
		return channel;
	}

	@Override
	public String toString()
	{
		return type + " (" + number + ") " + channel.toTagString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return matches((DeviceAddress)obj);
	}

	@Override
	public int hashCode()
	{
		// The channel is left out of the hash
		return (type.hashCode() + 31) * 31 + number;
	}
}
