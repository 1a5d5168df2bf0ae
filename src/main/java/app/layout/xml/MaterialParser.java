/*
 * OptionsHandler for CarOption values: convert turns each option string into a constant with
 * parseEnum over the handler's type; owner is the SettingsParser whose element holds the options.
 */
package app.layout.xml;

import app.railway.control.CarOption;

/**
 * Options of type {@link CarOption} read inside the element of the owning SettingsParser.
 */
class MaterialParser extends OptionsHandler<CarOption> {

    final SettingsParser owner;

    MaterialParser(SettingsParser owner, LayoutSource layout, Class<CarOption> type) {
        super(layout, type);
        this.owner = owner;
    }

    @Override
    protected CarOption convert(String value) {
        return parseEnum(getType(), value);
    }
}
