/*
 * OptionsHandler for ControlOption2 values: convert maps each option string to a constant with
 * parseEnum over the handler's type; owner is the SettingsParser whose element holds them.
 */
package app.layout.xml;

import app.railway.control.ControlOption2;

/**
 * Options of type {@link ControlOption2} read inside the element of the owning SettingsParser.
 */
class SignalTypeParser extends OptionsHandler<ControlOption2> {

    final SettingsParser owner;

    SignalTypeParser(SettingsParser owner, LayoutSource layout, Class<ControlOption2> type) {
        super(layout, type);
        this.owner = owner;
    }

    @Override
    protected ControlOption2 convert(String value) {
        return parseEnum(getType(), value);
    }
}
