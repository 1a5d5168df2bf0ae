package app.layout.xml;

import app.railway.control.ControlType;

/**
 * Flags parser for ControlType values. It keeps its InterfaceXmlParser in owner.
 */
class VehicleTypeHandler extends EnumFlagsParser<ControlType> {

    final InterfaceXmlParser owner;

    VehicleTypeHandler(InterfaceXmlParser owner, LayoutSource layout, String tag, String description, Class<ControlType> type) {
        super(layout, tag, description, type);
        this.owner = owner;
    }

    @Override
    protected ControlType convert(String value) {
        // Both "locomotives" and "cars" collapse to VEHICLES; any other value must match a
        // ControlType constant through parseEnum.
        if ("locomotives".equals(value) || "cars".equals(value)) {
            return ControlType.VEHICLES;
        } else {
            return parseEnum(getType(), value);
        }
    }
}
