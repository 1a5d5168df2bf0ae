/*
 * Options handler whose items are InterfaceOption values, each parsed by EnumFlagsParser against
 * the handler's type. It keeps the owning interface parser.
 */
package app.layout.xml;

import app.railway.control.InterfaceOption;

class ItemFactory extends OptionsHandler<InterfaceOption> {

    final InterfaceXmlParser owner;

    ItemFactory(InterfaceXmlParser owner, LayoutSource context, Class<InterfaceOption> clazz) {
        super(context, clazz);
        this.owner = owner;
    }

    @Override
    protected InterfaceOption convert(String str) { return EnumFlagsParser.parseEnum(getType(), str); }
}
