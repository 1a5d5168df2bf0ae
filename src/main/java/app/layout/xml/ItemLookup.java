/*
 * Options handler that turns each option string into a DetectionType constant through
 * EnumFlagsParser, and keeps its owning TrainParser.
 */
package app.layout.xml;

import app.railway.control.DetectionType;

class ItemLookup extends OptionsHandler<DetectionType> {
    final TrainParser owner;

    ItemLookup(TrainParser owner, LayoutSource source, Class<DetectionType> name) {
        super(source, name);

        this.owner = owner;
    }

    @Override
    protected DetectionType convert(String value) {
        return EnumFlagsParser.parseEnum(getType(), value);
    }
}
