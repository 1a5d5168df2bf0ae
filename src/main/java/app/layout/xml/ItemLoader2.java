/*
 * An options handler that turns each symbol into a StationType constant through EnumFlagsParser,
 * keeping the StationHandler it was constructed with.
 */
package app.layout.xml;

import app.railway.control.StationType;

class ItemLoader2 extends OptionsHandler<StationType> {
    final StationHandler owner;

    ItemLoader2(StationHandler owner, LayoutSource source, Class<StationType> cls) {
        super(source, cls);
        this.owner = owner;
    }

    @Override
    protected StationType convert(String symbol) {
        return EnumFlagsParser.parseEnum(getType(), symbol);
    }

}
