/*
 * Pairs a CalnevanAttribute with an int value, built through of(). Equality uses both parts, while
 * ordering uses the attribute alone.
 */
package app.calnevan;

import app.util.Keyed;

public final class AttributeValue implements Keyed<CalnevanAttribute>, Comparable<AttributeValue> {

  private AttributeValue(CalnevanAttribute key, int value) {
    this.key = key;
    this.value = value;
  }
  
  public static AttributeValue of(CalnevanAttribute key, int value) {
    return new AttributeValue(key, value);
  }

  @Override
  public int compareTo(AttributeValue other) {
    // Orders by attribute code only. BM_ON(1) against BM_SIZE(0) gives 1, and two values with the
    // same key compare as 0 whatever their ints.
    return key.getValue() - other.key.getValue();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (AttributeValue.class != obj.getClass()) {
      return false;
    }
    final AttributeValue other = (AttributeValue)obj;
    if (this.key != other.key) {
      return false;
    }
    if (this.value != other.value) {
      return false;
    }
    return true;
  }

  @Override
  public CalnevanAttribute getKey() {
    return key;
  }

  @Override
  public int hashCode() {
    // Agrees with equals: an equal key and value give equal hashes.
    return key.hashCode() ^ value;
  }

  @Override
  public String toString() {
    return key.name() + "(" + key.getValue() + ")=" + value;
  }

  private CalnevanAttribute key;
  
  private final int value;

  public int getValue() {
    return value;
  }
  
}
