/*
 * Reads option values of the given AccessoryState4 enum type by parsing each text as enum flags.
 */
package app.layout.xml;

import app.railway.control.AccessoryState4;

class ModelFactory extends OptionsHandler<AccessoryState4> {
	private final AccessoriesHandler owner;

	ModelFactory(AccessoriesHandler owner, LayoutSource source, Class<AccessoryState4> enumType) {
		super(source, enumType);
		this.owner = owner;
	}

	@Override
	protected AccessoryState4 convert(String text) {
		// EnumFlagsParser gets the enum type passed in at construction.
		return EnumFlagsParser.parseEnum(getType(), text);
	}
}
