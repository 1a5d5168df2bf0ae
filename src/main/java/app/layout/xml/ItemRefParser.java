/*
 * Turns option names into AccessoryResetMode constants for a TrackLoader by delegating to
 * EnumFlagsParser with the handler's type.
 */
package app.layout.xml;

import app.railway.control.AccessoryResetMode;

/**
 * Options handler that converts names into {@link AccessoryResetMode} values.
 */
class ItemRefParser extends OptionsHandler<AccessoryResetMode>
{
	/**
	 * Stored for the owning loader; this class never reads it.
	 */
	final TrackLoader parent;

	ItemRefParser(TrackLoader parent,
		LayoutSource context,
		Class<AccessoryResetMode> type)
	{
		super(context, type);
		this.parent = parent;
	}

	@Override
	protected AccessoryResetMode convert(String name)
	{
		return EnumFlagsParser.parseEnum(getType(), name);
	}
}
