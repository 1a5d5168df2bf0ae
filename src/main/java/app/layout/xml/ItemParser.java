/*
 * Turns option names into IntersectionStatus constants for an IntersectionLoader by delegating to
 * EnumFlagsParser with the handler's type.
 */
package app.layout.xml;

import app.railway.control.IntersectionStatus;

/**
 * Options handler that converts names into {@link IntersectionStatus} values.
 */
class ItemParser extends OptionsHandler<IntersectionStatus>
{
	/**
	 * Stored for the owning loader; this class never reads it.
	 */
	final IntersectionLoader parent;

	ItemParser(IntersectionLoader parent,
		LayoutSource context,
		Class<IntersectionStatus> type)
	{
		super(context, type);
		this.parent = parent;
	}

	@Override
	protected IntersectionStatus convert(String name)
	{
		return EnumFlagsParser.parseEnum(getType(), name);
	}

}
