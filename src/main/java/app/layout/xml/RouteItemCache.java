/*
 * Options handler that turns each key into a RouteOption constant with EnumFlagsParser.parseEnum
 * and keeps its owning route parser.
 */
package app.layout.xml;

import app.railway.control.RouteOption;

class RouteItemCache extends OptionsHandler<RouteOption> {

    final RouteParser owner;

    RouteItemCache(RouteParser owner, LayoutSource registry, Class<RouteOption> optionClass) {
        super(registry, optionClass);
        this.owner = owner;
    }

    @Override
    protected RouteOption convert(String key) {
        return EnumFlagsParser.parseEnum(getType(), key);
    }
}
