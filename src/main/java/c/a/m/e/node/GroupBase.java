/*
 * A leaf node that wraps one Edge together with a GroupSide. Both visitor entry points hand this
 * node itself to the mapper, and getNode returns itself. Identity for equality and hashing is the
 * wrapped object plus the side.
 */
package c.a.m.e.node;

import app.railway.control.Edge;
import app.railway.control.GroupSide;

public abstract class GroupBase<G extends Edge> extends ObjectNode<G> implements GroupNode2 {
  private final GroupSide side;

  protected GroupBase(G object, GroupSide side) {
    super(object);
    this.side = side;
  }

  public final G getContent() {
    return getObject();
  }

  public final GroupNode2 accept(Mapper<GroupNode2> mapper) {
    return mapper.map(this);
  }

  /**
   * Helper for subclass equals: the wrapped objects must match via sameObject, and the sides must
   * be the same instance.
   */
  protected final boolean sameSide(GroupBase<?> groupBase) {
    if (sameObject(groupBase) && this.side == groupBase.side)
      return true;
    return false;
  }

  public final GroupNode2 acceptReverse(Mapper<GroupNode2> mapper) {
    return mapper.map(this);
  }

  public final GroupSide getSide() {
    return this.side;
  }

  /**
   * XOR with the side hash keeps it consistent with sameSide, which also compares the side.
   */
  public final int hashCode() {
    return super.hashCode() ^ this.side.hashCode();
  }

  public boolean isValid() {
    return !isDetached();
  }

  public String toString() {
    return "Group '" + describe() + "', side=" + this.side;
  }

  /**
   * True only for a node with content that has not been placed under a parent node.
   */
  public final boolean isLive() {
    if (getContent() != null && getParentNode() == null)
      return true;
    return false;
  }

  public final GroupNode2 getNode() {
    return this;
  }
}
