/*
 * Holds an integer code together with a list of attributes, and offers lookup by index or by name,
 * iteration, and a text form such as "42 : (a=1) (b=2)". Equality and the hash both combine the
 * code with the attribute contents.
 */
package app.attrs;

import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

/**
 * Attribute list with message number.
 *
 */
public final class AttributeList implements Iterable<Attribute> {
  public static AttributeList of(int code, Collection<Attribute> items) {
    return new AttributeList(code, ImmutableList2.copyOf(items));
  }

  private AttributeList(int code, ImmutableList2<Attribute> items) {
    this.code = code;
    this.items = items;
  }

  public int getCode() {
    return code;
  }

  public Attribute itemAt(int i) {
    return items.get(i);
  }

  public void appendTo(StringBuilder b) {
    b.append(code).append(" :");
    for (Attribute a : items)
      b.append(" (").append(a.getName()).append('=').append(a.getValue()).append(')');
  }

  /**
   * Scans the attributes in order and returns the value of the first one whose name matches, or
   * null when no name matches.
   */
  public String valueOf(String key) {
    for (Attribute item : items)
      if (item.getName().equals(key))
        return item.getValue();
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AttributeList that = (AttributeList) o;

    return code == that.code && items.contentEquals(that.items);
  }

  @Override
  public int hashCode() {
    // Equals 961 + 31 * code + items.hashCode(), and so stays consistent with equals, which
    // compares the same two parts.
    return 31 * (31 + code) + items.hashCode();
  }

  @Override
  public Iterator<Attribute> iterator() {
    return items.iterator();
  }

  @Override
  public String toString() {
    // Reserves 8 chars for the code part plus 16 per attribute as a first capacity guess.
    StringBuilder b = new StringBuilder(8 + items.size() * 16);
    appendTo(b);
    return b.toString();
  }

  private final ImmutableList2<Attribute> items;
  private final int code;

}
