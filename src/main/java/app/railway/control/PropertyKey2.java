/*
 * Enumerates the named properties of an element. Each property is tagged with a value class and a
 * declared element class, returned by getValueType and getElementType. NAME and ID are the only
 * constants answering isName and isId.
 */
package app.railway.control;

import accessory.FunctionSet;
import accessory.TrainConsist;
import app.util.EnumBitSet;

public enum PropertyKey2 implements NamedProperty {
    NAME(String.class),

    DESCRIPTION(String.class),

    COMMENT(String.class),

    ID(ElementId.class),
		
    /**
     * The only constant with differing classes: an EnumBitSet value whose declared element class
     * is DetectionType.
     */
    OPTIONS(EnumBitSet.class, DetectionType.class),

    ACTIVE(Boolean.class),

    TYPE(Vehicle2.class),

    LENGTH(Float.class),

    GAUGE(Gauge.class),

    MAX_SPEED(Float.class),

    FEEDBACK_OFFSETS(FeedbackOffsets.class),

    PERMISSIONS(ItemFilter.class),

    FUNCTIONS(FunctionSet.class),

    COMPOSITION(TrainConsist.class),

    ROUTES(SignalChain.class),
		
    CABIN(Side.class);

    // ===========================================================

    private final Class<?> valueType;

    private final Class<?> declaredType;

    /**
     * Uses the one class for both the value type and the declared type.
     */
    private PropertyKey2(Class<?> vc) {
        this(vc, vc);
    }

    private PropertyKey2(Class<?> vc, Class<?> dc) {
        valueType = vc;
        declaredType = dc;
    }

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
