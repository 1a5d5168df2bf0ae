/*
 * OptionsHandler for VehicleEvent values: convert maps each option string to a constant with
 * parseEnum over the handler's type; owner is the WagonParser that reads them.
 */
package app.layout.xml;

import app.railway.control.VehicleEvent;

/**
 * Options of type {@link VehicleEvent} read inside the element of the owning WagonParser.
 */
class StyleParser extends OptionsHandler<VehicleEvent> {

    final WagonParser owner;

    StyleParser(WagonParser owner, LayoutSource layout, Class<VehicleEvent> type) {
        super(layout, type);
        this.owner = owner;
    }

    @Override
    protected VehicleEvent convert(String value) {
        return parseEnum(getType(), value);
    }
}
