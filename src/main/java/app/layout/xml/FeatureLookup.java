/*
 * Options handler that turns each option string into a LaneType constant through EnumFlagsParser,
 * and keeps its owning LanesParser.
 */
package app.layout.xml;

import app.railway.control.LaneType;

class FeatureLookup extends OptionsHandler<LaneType> {
    final LanesParser owner;

    FeatureLookup(LanesParser owner, LayoutSource source, Class<LaneType> laneType) {
        super(source, laneType);

        this.owner = owner;
    }

    @Override
    protected LaneType convert(String name) {
        return EnumFlagsParser.parseEnum(getType(), name);
    }
}
