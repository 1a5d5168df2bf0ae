/*
 * Base node that stores a parent link; IndexedNode's constructor assigns it for valid children.
 */
package c.a.m.e.node;

public abstract class ParentedNode implements Node {
  protected volatile Node parentNode;

  public final Node getParentNode() {
    return this.parentNode;
  }
}
