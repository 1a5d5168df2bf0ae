package app.layout.xml;

import app.railway.control.CarCategory;

/**
 * Options handler that converts names into {@link CarCategory} values.
 */
class NodeRefParser extends OptionsHandler<CarCategory>
{
	/**
	 * Kept as given; the conversion below does not use it.
	 */
	final CarParser parent;

	NodeRefParser(CarParser parent,
		LayoutSource context,
		Class<CarCategory> type)
	{
		super(context, type);
		this.parent = parent;
	}

	@Override
	protected CarCategory convert(String name)
	{
		// Names are resolved against the enum class passed to the constructor, which CarParser
		// gives as CarCategory.
		return EnumFlagsParser.parseEnum(getType(), name);
	}
}
