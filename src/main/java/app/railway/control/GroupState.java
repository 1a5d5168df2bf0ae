/*
 * Group states coded 0 to 5 in order from RELEASE to LEAVE, each labelled by translating a key
 * built from its lowercase name.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * Internal state of a group.
 */
public enum GroupState implements IntValued<GroupState>, LayoutMarker {

    RELEASE(0),
    RESERVE(1),
    ENTER(2),
    WAIT(3),
    READY(4),
    LEAVE(5);

    private final static EnumValueMap<GroupState> lookup = EnumValueMap.of(values());

    private final int                             value;
    private final String                          label;

    private GroupState(int value) {
        this.value = value;
        // For example, ENTER looks up the key "group.state.enter".
        label = Messages.translate("group.state." + name().toLowerCase());
    }

    @Override
    public GroupState forValue(int key) {
        // An unknown code returns the constant the method is called on, not a fixed default.
        return lookup.getOrDefault(key, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

}
