/*
 * Immutable name/value pair with value equality over both strings, consistent with hashCode, and
 * shown as name=value by toString.
 */
package app.attrs;

/**
 * One name/value pair of an attribute list, e.g. {@code addr[3]} read as name "addr" and value
 * "3".
 */
public final class Attribute {
  private final String name;
  private final String value;

  public Attribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Attribute that = (Attribute) o;

    // Both fields must be non-null, since equals and hashCode dereference them.
    return name.equals(that.name) && value.equals(that.value);
  }

  @Override
  public int hashCode() {
    return 31 * name.hashCode() + value.hashCode();
  }

  @Override
  public String toString() {
    return name + '=' + value;
  }
}
