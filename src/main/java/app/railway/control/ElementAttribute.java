/*
 * Enumerates the named properties of a track element. Each property is tagged with the class of
 * its value and a declared element class, which getValueType and getElementType return. Only NAME
 * answers true to isName, and only ID answers true to isId.
 */
package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum ElementAttribute implements NamedProperty {
    NAME(String.class),

    DESCRIPTION(String.class),

    COMMENT(String.class),

    ID(ElementId.class),

    /**
     * The only constant whose two classes differ: its value is an EnumBitSet and its declared
     * element class is TrackFlag.
     */
    OPTIONS(EnumBitSet.class, TrackFlag.class),

    INTERFACE(InterfaceSlot.class),

    ADDRESS(Address.class),

    POLARITY(Polarity.class),

    ACTIVE(Boolean.class),

    TYPE(BlockType.class),

    DIRECTION(BlockDirection.class),

    GAUGE(Gauge.class),

    LENGTH(Float.class),

    MARGIN(Float.class),

    SLOPE(Float.class),

    RELAY(TaskHolder.class),

    BOOSTER(Block2.class),

    STATION(Train.class),

    CROSSING(CrossingPoint.class),

    FEEDBACKS(FeedbackSet.class),

    NEXT_SIDE_INFO(BlockSideInfo.class),

    PREV_SIDE_INFO(BlockSideInfo.class),

    SHUNT_DISTANCE(Float.class);

    // ===========================================================

    private final Class<?> valueType;

    private final Class<?> declaredType;

    /**
     * Single-class constants use the same class as both the value type and the declared element
     * type.
     */
    private ElementAttribute(Class<?> vc) {
        this(vc, vc);
    }

    private ElementAttribute(Class<?> vc, Class<?> dc) {
        valueType = vc;
        declaredType = dc;
    }

    // ============================================================

    @Override
    public boolean isName() {
        return (this == NAME);
    }

    @Override
    public boolean isId() {
        return (this == ID);
    }

    @Override
    public Class<?> getElementType() {
        return declaredType;
    }

    @Override
    public Class<?> getValueType() {
        return valueType;
    }
}
