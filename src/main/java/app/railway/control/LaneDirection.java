/*
 * Gives the two lane directions a translated label and answers StateCheck, with SINGLE counting as
 * empty and BOTH as active; neither query is true for both constants.
 */
package app.railway.control;

import app.util.Messages;

public enum LaneDirection implements StateCheck {
    SINGLE(Messages.translate("lane.direction.single")),
    BOTH(Messages.translate("lane.direction.both"));

    final String label;

    LaneDirection(String label) {
        this.label = label;
    }

    @Override
    public boolean isEmpty() {
        return this == SINGLE;
    }

    @Override
    public boolean isActive() {
        return this == BOTH;
    }

    @Override
    public String toString() {
        return label;
    }
}
