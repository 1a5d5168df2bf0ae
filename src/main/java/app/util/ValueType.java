/*
 * Kinds of value, each with an int code and a Java class. forValue finds the constant for a code
 * through an EnumValueMap, passing the receiver as the default, e.g. INTEGER.forValue(3) gives
 * FLOAT.
 */
package app.util;

public enum ValueType implements IntValued<ValueType> {
    VOID(0, Object.class),
    BOOL(1, Boolean.class),
    INTEGER(2, Integer.class),
    FLOAT(3, Float.class),
    STRING(4, String.class);
    
    private static final EnumValueMap<ValueType> lookup = EnumValueMap.of(values());
    private final Class<?> type;
    private final int value;

    private ValueType(int value, Class<?> cls) {
        this.value = value;
        this.type = cls;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public ValueType forValue(int i) {
        return lookup.getOrDefault(i, this);
    }
}
