package app.layout.xml;

import app.railway.control.AccessoryModel;

class ModelFactory extends OptionsHandler<AccessoryModel> {
	private final AccessoriesHandler owner;

	ModelFactory(AccessoriesHandler owner, LayoutSource source, Class<AccessoryModel> enumType) {
		super(source, enumType);
		this.owner = owner;
	}

	/**
	 * Option text is parsed as one constant of the enum type given at construction.
	 */
	@Override
	protected AccessoryModel convert(String text) {
		return EnumFlagsParser.parseEnum(getType(), text);
	}
}
