/*
 * Options handler for CarType values that converts each option string with
 * EnumFlagsParser.parseEnum against the handler's enum type.
 */
package app.layout.xml;

import app.railway.control.CarType;

class LaneRefResolver extends OptionsHandler<CarType> {
    final LaneParser owner;

    LaneRefResolver(LaneParser parent, LayoutSource owner, Class<CarType> enumType) {
        super(owner, enumType);
        this.owner = parent;
    }

    @Override
    protected CarType convert(String value) {
        return EnumFlagsParser.parseEnum(getType(), value);
    }
}
