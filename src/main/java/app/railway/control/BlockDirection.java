/*
 * Three permitted travel directions, each labelled with translated text; for the state check
 * SINGLE reports itself as empty and only BOTH reports as active.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Permitted travel directions of a block.
 */
public enum BlockDirection implements StateCheck {

    /**
     * Labels are translated once, when the enum is first loaded.
     */
    SINGLE(Messages.translate("block.direction.single")),
    PREFERRED(Messages.translate("block.direction.preferred")),
    BOTH(Messages.translate("block.direction.both"));

    final String label;

    private BlockDirection(String label) {
        this.label = label;
    }

    @Override
    public boolean isEmpty() {
        return this == SINGLE;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean isActive() {
        return this == BOTH;
    }

}
