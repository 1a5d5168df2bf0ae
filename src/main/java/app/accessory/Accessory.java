/*
 * Immutable record of one accessory: its position, an output number, an output count, the Handler
 * and Operator it is tied to, and a text description. Equality compares every field, matching the
 * handler and operator by reference. The hash uses only the index. The controller builds these
 * from the device's accessory list, and AccessoryTable looks them up by index.
 */
package app.accessory;

public final class Accessory
{
	/**
	 * Position in the device's accessory list, counted from 0; it also serves as the hash code and
	 * the table index.
	 */
	private final int index;
	private final int output;
    /**
     * Output count returned by getSize; AccessoryTable treats zero or less as unknown and falls
     * back to its stored version value.
     */
    private final int size;
	private final Operator operator;
	private final Handler handler;
	private final String description;

    //===============================================================================================================================================
	
	public Accessory(int index, int output, int size, Handler handler, Operator operator, String description)
	{
		this.index = index;
		this.output = output;
        this.size = size;
		this.operator = operator;
		this.handler = handler;
		this.description = description;
	}

    //===============================================================================================================================================

    public int getSize()
    {
        return size;
    }

    public boolean equalsAccessory(Accessory other)
    {
		// Handler and operator are compared by identity, so two accessories match only when they
		// share the same table objects; description must be non-null because equals is called on
		// it.
		return index == other.index && output == other.output && size == other.size && handler == other.handler && operator == other.operator && description.equals(other.description);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public String getDescription()
	{
		return description;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public Handler getHandler()
	{
		return handler;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public int getIndex()
	{
		return index;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public Operator getOperator()
	{
		return operator;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public int getOutput()
	{
		return output;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public boolean hasDescription()
	{
		// Needs a non-null description; an empty string means there is no name to show.
		return !description.isEmpty();
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object other)
	{
		return this == other || other != null && getClass() == other.getClass() && equalsAccessory((Accessory)other);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		// Hashing on index alone stays consistent with equals, since equal accessories always
		// share an index.
		return index;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		// Expects a non-null handler, because its type is read for the text.
		return "Accessory index=" + index + ", output=" + output + ", handler=" + handler.getType() + ", description=" + description;
	}
}
