/*
 * Enumerates the kinds of controllable layout items by int code. Each kind is tied to a translated
 * label, the controller interface that implements it and its NONE state value. fromValue and
 * forValue turn stored codes back into constants, and getBehaviorClass gives the state class that
 * an item of that kind uses, read from its NONE value. Labels are translated once, when the enum
 * is loaded.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum ItemType implements IntValued<ItemType> {
    UNKNOWN(0, Messages.translate("unknown"), Controller.class, AccessoryState3.NONE),
    TURNOUT(1, Messages.translate("turnout"), TrackElement.class, TurnoutState.NONE),
    SIGNAL(2, Messages.translate("signal"), Signal3.class, GeneralAspect.NONE),
    DECOUPLER(3, Messages.translate("decoupler"), LayoutItem.class, DecouplerState.NONE),
    RELAY(4, Messages.translate("relay"), TaskHolder.class, AccessoryState.NONE),
    LIGHT(5, Messages.translate("light"), Signal2.class, AccessoryState2.NONE),
    SOUND(6, Messages.translate("sound"), Trajectory.class, SoundState.NONE),
    CROSSING(7, Messages.translate("crossing"), Measurable.class, CrossingState.NONE),
    TURNTABLE(8, Messages.translate("turntable"), Turntable.class, TurntablePosition.NONE),
    TRANSFER_TABLE(9, Messages.translate("transfer.table"), AccessoryController.class, TransferEntry.NONE);

    private static final EnumValueMap<ItemType> lookup = EnumValueMap.of(values());
    private final int value;
    private final String label;
    private final Class<? extends Controller> behaviorClass;
    private final StateValue behavior;

    ItemType(int value, String label,
             Class<? extends Controller> behaviorClass, StateValue behavior) {
        this.value = value;
        this.label = label;
        this.behaviorClass = behaviorClass;
        this.behavior = behavior;
    }

    /**
     * Unknown codes, such as 10 or -1, map to UNKNOWN.
     */
    public static ItemType fromValue(int i) {
        return lookup.getOrDefault(i, UNKNOWN);
    }

    public boolean isRelay() {
        return this == RELAY;
    }

    /**
     * True for TURNTABLE and TRANSFER_TABLE.
     */
    public boolean isTurntableOrTransfer() {
        return this == TURNTABLE || this == TRANSFER_TABLE;
    }

    public boolean isTurnout() {
        return this == TURNOUT;
    }

    public boolean isLight() {
        return this == LIGHT;
    }

    public boolean isTurntable() {
        return this == TURNTABLE;
    }

    @Override
    public ItemType forValue(int i) {
        // Unlike fromValue, an unknown code returns the receiver, so TURNOUT.forValue(42) yields
        // TURNOUT.
        return lookup.getOrDefault(i, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Takes the runtime class of the stored NONE value, so TURNOUT yields the class of
     * TurnoutState.NONE.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends StateValue> getBehaviorClass() {
        return (Class<? extends StateValue>) behavior.getClass();
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isCrossing() {
        return this == CROSSING;
    }
}
