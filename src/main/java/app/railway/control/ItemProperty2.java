/*
 * Names the settable properties of a layout item, each with the class of its value and the class
 * of its elements. The one-argument constructor uses the same class for both, and only OPTIONS
 * differs: it is an EnumBitSet holding AccessoryResetMode values.
 */
package app.railway.control;

import app.util.EnumBitSet;

public enum ItemProperty2 implements NamedProperty {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(ElementId.class),
    OPTIONS(EnumBitSet.class, AccessoryResetMode.class),
    RHYTHM(Integer.class),
    ACTIVATE_FEEDBACK(RollingStock.class),
    RELEASE_FEEDBACK(RollingStock.class),
    ITEMS(TrackRoute.class);

    private final Class<?> valueClass;
    private final Class<?> elementClass;

    ItemProperty2(Class<?> type) {
        this(type, type);
    }

    ItemProperty2(Class<?> valueClass, Class<?> elementClass) {
        this.valueClass = valueClass;
        this.elementClass = elementClass;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public boolean isId() {
        return this == ID;
    }

    /**
     * True only for ACTIVATE_FEEDBACK and RELEASE_FEEDBACK, the two properties valued as
     * RollingStock.
     */
    public boolean isFeedbackType() {
        return valueClass == RollingStock.class;
    }

    @Override
    public Class<?> getElementType() {
        return elementClass;
    }

    @Override
    public Class<?> getValueType() {
        return valueClass;
    }

}
