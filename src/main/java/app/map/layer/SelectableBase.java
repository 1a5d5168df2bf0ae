/*
 * Base tile that holds at most one selected shape. setValue reports whether the stored value
 * changed.
 */
package app.map.layer;

import app.map.item.Direction;

public abstract class SelectableBase<G extends Shaped> extends BaseTile implements Selector<G> {
    private G value;

    protected SelectableBase(Direction theDirection) {
        super(theDirection);
    }

    protected SelectableBase() {
        this(Direction.NORTH);
    }

    @Override
    public boolean setValue(G theValue) {
        // Compares by identity, so a distinct but equal value still replaces the old one and
        // returns true; null is accepted and clears the value.
        if (value == theValue) {
            return false;
        }
        value = theValue;
        return true;
    }

    /**
     * Number of shapes this tile is linked to: 1 with a value, else 0.
     */
    public final int getSelectionCount() {
        return value == null ? 0 : 1;
    }

    @Override
    public final G getValue() {
        return value;
    }
}
