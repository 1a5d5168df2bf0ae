/*
 * Holds a fixed name, ValueType tag and boxed value, built only through the four static factories,
 * which pair each value with its tag. The as* accessors convert on read and fall back to false,
 * NaN, 0 or an empty string when the value is null or of another kind.
 */
package app.util;

/**
 * Holds the value of a named setting.
 * <p>
 * Conversion to concrete values such as {@code float}
 * is done where needed.
 */
public final class Setting {
  private final String name;
  private final ValueType type;
  private final Object value;

  private Setting(String name, ValueType type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public static Setting ofFloat(String name, float value) {
    return new Setting(name, ValueType.FLOAT, value);
  }

  public static Setting ofInt(String name, int value) {
    return new Setting(name, ValueType.INTEGER, value);
  }

  public static Setting ofBool(String name, Boolean value) {
    // Unboxing here means a null Boolean argument throws NullPointerException.
    return new Setting(name, ValueType.BOOL, value.booleanValue());
  }

  public static Setting ofString(String name, String value) {
    return new Setting(name, ValueType.STRING, value);
  }

  public boolean asBoolean() {
    return (value instanceof Boolean) ? (boolean) value : false;
  }

  public boolean sameAs(Setting other) {
    return name.equals(other.name)
        && (type == other.type)
        && Comparisons.equalObjects(value, other.value);
  }

  public float asFloat() {
    return (value instanceof Number) ? ((Number) value).floatValue() : Float.NaN;
  }

  public int asInt() {
    // A FLOAT setting of 2.7f reads as 2, since intValue truncates toward zero.
    return (value instanceof Number) ? ((Number) value).intValue() : 0;
  }

  public String getName() {
    return name;
  }

  public String asString() {
    return (value == null) ? "" : value.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj != null) && (getClass() == obj.getClass())) {
      return sameAs((Setting) obj);
    }
    return false;
  }

  public ValueType getType() {
    return type;
  }

  @Override
  public int hashCode() {
    // Hashing uses only the value, so settings that are sameAs each other hash alike; a null value
    // gives 13.
    return (value != null) ? value.hashCode() : 13;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(8 + name.length());
    return builder.append(name).append(" (").append(value).append(")").toString();
  }
}
