/*
 * Turnout item whose part is a lane element. It marks itself as a road item and reports the ROAD
 * kind. Writing and comparison come from the shared turnout base.
 */
package app.map.item;

import app.railway.control.TurnoutType;

/**
 * Defines an item that represents road turnout parts.
 */
public final class RoadTurnoutItem extends TurnoutItemBase<LaneElement>
        implements RoadDirectedItem {
    public RoadTurnoutItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction location, final LaneElement part,
            final TurnoutType turnoutType, final int step) {
        super(columnNumber, rowNumber, layer, location, part, turnoutType, step);
    }

    @Override
    public ItemKind getKind() {
        return ItemKind.ROAD;
    }
}
