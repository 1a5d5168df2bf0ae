/*
 * Options handler that turns each option key into a Detection enum constant with
 * EnumFlagsParser.parseEnum on its type, and keeps a reference to its owning locomotive handler.
 */
package app.layout.xml;

import app.railway.control.Detection;

/**
 * Options handler owned by a locomotive handler
 */
class ActionCache
        extends OptionsHandler<Detection> {

    final LocomotiveHandler owner;

    ActionCache(LocomotiveHandler owner,
                LayoutSource registry, Class<Detection> aClass) {
        super(registry, aClass);
        this.owner = owner;
    }

    @Override
    protected Detection convert(String key) {
        return EnumFlagsParser.parseEnum(getType(), key);
    }
}
