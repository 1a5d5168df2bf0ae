/*
 * Activatable node with at most one child listener, created from the given node, that is opened
 * and closed before this node's own listener.
 */
package c.a.m.e.node;

public abstract class SingleChildNode extends ActivatableNode {
  private final Lifecycle child;

  protected SingleChildNode(NodeListener listener, Node child) {
    super(listener);
    // A null child node, or a node that declines to create a listener, leaves child null; open and
    // close then skip it.
    this.child = (child != null) ? child.createListener(this) : null;
  }

  public void close() {
    if (this.child != null)
      this.child.close();
    super.close();
  }

  public void open() {
    if (this.child != null)
      this.child.open();
    super.open();
  }
}
