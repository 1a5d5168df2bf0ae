/*
 * Options handler that turns each key into a RouteFlag constant with EnumFlagsParser.parseEnum on
 * its type, and keeps a reference to its owning block handler.
 */
package app.layout.xml;

import app.railway.control.RouteFlag;

/**
 * Options handler owned by a block handler
 */
class SignalCache
        extends OptionsHandler<RouteFlag> {

    final BlockHandler owner;

    SignalCache(BlockHandler owner,
                LayoutSource registry, Class<RouteFlag> aClass) {
        super(registry, aClass);
        this.owner = owner;
    }

    @Override
    protected RouteFlag convert(String key) {
        return EnumFlagsParser.parseEnum(getType(), key);
    }
}
