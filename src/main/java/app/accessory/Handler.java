/*
 * Immutable description of one handler from the device: its id, aspect and output counts, type and
 * name. A negative id marks an invalid handler, as in the NONE sentinel that lookups return for
 * unknown ids. Equality compares all fields, and the hash mixes id and aspects.
 */
package app.accessory;

public final class Handler
{
	/**
	 * Returned by HandlerTable for unknown ids; its id of -1 makes isValid false, and
	 * sendAccessories then shows a two-output range without names.
	 */
	public static Handler NONE = new Handler(-1, 1, 1, HandlerType.UNKNOWN, "?");

	//===============================================================================================================================================
	
	private final int id;
	private final int aspects;
	private final int outputs;
	private final HandlerType type;
	private final String description;
	
	//===============================================================================================================================================
	
	public Handler(int id, int aspects, int outputs, HandlerType type, String description)
	{
		this.id = id;
		this.aspects = aspects;
		this.outputs = outputs;
		this.type = type;
		this.description = description;
	}

	//===============================================================================================================================================
	
	public String getDescription()
	{
		return description;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public boolean equalsHandler(Handler other)
	{
		// Description must be non-null, since equals is called on it.
		return id == other.id && aspects == other.aspects && outputs == other.outputs && type == other.type && description.equals(other.description);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public int getId()
	{
		return id;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public int getOutputs()
	{
		return outputs;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public HandlerType getType()
	{
		return type;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public boolean isValid()
	{
		return id >= 0;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object other)
	{
		return this == other || other != null && getClass() == other.getClass() && equalsHandler((Handler)other);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		// XOR of id and aspects stays consistent with equals, which compares both; e.g. id 3 with
		// 5 aspects hashes to 6.
		return id ^ aspects;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		return "Handler nr=" + id + ", aspects=" + aspects + ", outputs=" + outputs + ", type=" + type + ", description=" + description;
	}
}
