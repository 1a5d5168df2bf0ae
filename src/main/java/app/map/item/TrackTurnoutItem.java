/*
 * Turnout item whose part is a placeable track element. It reports the TRACK kind and serves as a
 * routed item. Writing and comparison come from the turnout base.
 */
package app.map.item;

import app.railway.control.TurnoutType;

/**
 * Defines an item that represents track turnout parts.
 */
public final class TrackTurnoutItem extends TurnoutItemBase<Placeable> implements RoutedItem {
    public TrackTurnoutItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction location, final Placeable part,
            final TurnoutType turnoutType, final int step) {
        super(columnNumber, rowNumber, layer, location, part, turnoutType, step);
    }

    @Override
    public ItemKind getKind() {
        return ItemKind.TRACK;
    }
}
