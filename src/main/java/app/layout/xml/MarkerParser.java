/*
 * OptionsHandler for ControlOption values: convert turns each option string into a constant with
 * parseEnum over the handler's type, and owner points back to the SettingsParser that created it.
 */
package app.layout.xml;

import app.railway.control.ControlOption;

/**
 * Options of type {@link ControlOption} read inside the element of the owning SettingsParser.
 */
class MarkerParser extends OptionsHandler<ControlOption> {

    final SettingsParser owner;

    MarkerParser(SettingsParser owner, LayoutSource layout, Class<ControlOption> type) {
        super(layout, type);
        this.owner = owner;
    }

    @Override
    protected ControlOption convert(String value) {
        return parseEnum(getType(), value);
    }
}
