/*
 * Lists the kinds of block change, each carrying the display text that toString returns.
 */
package app.railway.control;

import app.util.Messages;

public enum BlockChangeType {
    ADD_RESERVATION("locomotive.blocks.change.reservation"),
    REMOVE_RESERVATION,
    ADD_RELEASE,
    REMOVE_RELEASE,
    REMOVE_BLOCK,
    SET_TO("locomotive.blocks.change.set"),
    ROUTE_TO("locomotive.blocks.change.route"),
    SHUNT_TO("locomotive.blocks.change.shunt");

    private final String text;

    /**
     * Constants without a message key show their constant name, such as REMOVE_BLOCK; keyed ones
     * are translated once, when the enum initialises.
     */
    BlockChangeType() {
        text = name();
    }

    BlockChangeType(String key) {
        text = Messages.translate(key);
    }

    @Override
    public String toString() {
        return text;
    }
}
