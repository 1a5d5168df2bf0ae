/*
 * Options parser that turns each option value into a BoosterType constant through parseEnum,
 * keeping the BoosterHandler it was built for in owner.
 */
package app.layout.xml;

import app.railway.control.BoosterType;

class ItemLookupHandler extends OptionsHandler<BoosterType> {

    final BoosterHandler owner;

    ItemLookupHandler(BoosterHandler owner, LayoutSource layout, Class<BoosterType> type) {
        super(layout, type);
        this.owner = owner;
    }

    @Override
    protected BoosterType convert(String value) {
        return parseEnum(getType(), value);
    }
}
