package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

/** Properties of a wagon. */
public enum WagonProperty implements TypedItem {

    /** Rolling stock compact name. */
    NAME(String.class),
    /** Rolling stock description. */
    DESCRIPTION(String.class),
    /** A note about the rolling stock. */
    COMMENT(String.class),
    /** Rolling stock identifier. */
    ID(ElementId.class),
    /** Rolling stock flags. */
    OPTIONS(EnumBitSet.class,VehicleEvent.class),
    /** Interface of the wagon. */
    INTERFACE(InterfaceSlot.class),
    /** Decoder address. */
    ADDRESS(Address.class),
    /** Controlling decoder. */
    DECODER(train.net.protocol.Address.class),
    /** Controller configuration. */
    CONFIGURATION(Configuration2.class),
    /** Indicates whether the rolling stock is active. */
    ACTIVE(Boolean.class),
    /** The rolling stock kind. */
    TYPE(WagonType.class),
    /** Length of this wagon. */
    LENGTH(Float.class),
    GAUGE(Gauge.class),
    /** Maximum rolling stock speed. */
    MAX_SPEED(Float.class),
    /** Feedback modules mapping. */
    FEEDBACK_OFFSETS(FeedbackOffsets.class),
    FUNCTIONS_INFO(IndexedTable.class),
    PERMISSIONS(ItemFilter.class),
    IMAGE(ImageFile.class),
    TRAIN(Segment.class),
    CABIN(Side.class);

    private final Class<?> type;
    private final Class<?> componentType;

    private WagonProperty (Class<?> type) {
        // Without an explicit component type, the value type doubles as the element type. Only
        // OPTIONS differs: an EnumBitSet holding VehicleEvent.
        this(type, type);
    }

    private WagonProperty (Class<?> type, Class<?> componentType) {
        this.type   = type;
        this.componentType = componentType;
    }

    @Override public boolean isName() {
        return this == NAME;
    }

    @Override public boolean isId() {
        return this == ID;
    }

    /**
     * Element type of a container value, e.g. VehicleEvent for OPTIONS. For all other properties
     * it equals getValueType.
     */
    @Override public Class<?> getElementType() {
        return componentType;
    }

    /**
     * Every property reports the wagon vehicle type.
     */
    @Override public VehicleType getType() {
        return VehicleType.WAGON;
    }

    @Override public Class<?> getValueType() {
        return type;
    }

}
