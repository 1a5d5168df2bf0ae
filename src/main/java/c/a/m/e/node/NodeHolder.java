/*
 * Wraps an optional Node and derives group and content from it, resolving through the node's
 * getNode and then the group's getContent. A null node makes the lookups return null and the hash
 * zero. Subclasses compare holders by node through isSame.
 */
package c.a.m.e.node;

import app.railway.control.Edge;
import app.railway.control.Signal3;
import app.util.Comparisons;

public abstract class NodeHolder {
  private final Node node;

  public NodeHolder(Node node) {
    this.node = node;
  }

  /**
   * A null signal counts as inactive.
   */
  protected static boolean isSignalActive(Signal3 signal) {
    if (signal != null && signal.isActive())
      return true;
    return false;
  }

  public final Node getNode() {
    return this.node;
  }

  /**
   * A null node counts as not valid.
   */
  public final boolean hasValidNode() {
    if (this.node != null && this.node.isValid())
      return true;
    return false;
  }

  protected final boolean isSame(Node other) {
    return Comparisons.equalObjects(this.node, other);
  }

  protected final boolean isSame(NodeHolder holder) {
    return isSame(holder.node);
  }

  public int hashCode() {
    if (this.node == null)
      return 0;
    return this.node.hashCode();
  }

  /**
   * Returns null if there is no node or the node resolves to no group.
   */
  public Edge getContent() {
    GroupNode2 groupNode2 = findGroup();
    if (groupNode2 != null)
      return groupNode2.getContent();
    return null;
  }

  public final GroupNode2 findGroup() {
    if (this.node != null)
      return this.node.getNode();
    return null;
  }
}
