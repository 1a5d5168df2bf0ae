/*
 * OptionsHandler for ActionType2 values inside an action: convert maps each option string to a
 * constant with parseEnum over the handler's type; owner is the ActionListParser.
 */
package app.layout.xml;

import app.railway.control.ActionType2;

/**
 * Options of type {@link ActionType2} read inside an action.
 */
class RollingStockParser extends OptionsHandler<ActionType2> {

    final ActionListParser owner;

    RollingStockParser(ActionListParser owner, LayoutSource layout, Class<ActionType2> type) {
        super(layout, type);
        this.owner = owner;
    }

    @Override
    protected ActionType2 convert(String value) {
        return parseEnum(getType(), value);
    }
}
