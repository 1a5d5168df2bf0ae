/*
 * Holds a fixed list of child listeners, one per given node that agrees to create one. Opening and
 * closing cascade to those children before this node's own listener is handled.
 */
package c.a.m.e.node;

import app.util.ImmutableList2;

import java.util.Iterator;

public abstract class CompositeNode extends ActivatableNode {
  private final ImmutableList2<Lifecycle> children;

  protected CompositeNode(NodeListener listener, ImmutableList2<Node> nodes) {
    super(listener);
    // The array is sized for every node, but nodes whose createListener returns null are skipped;
    // i counts only the kept ones, so copyOfRange trims the unused tail. For example, 3 nodes with
    // one null listener leave 2 children.
    Lifecycle[] lifecycles = new Lifecycle[nodes.size()];
    int i = 0;
    Iterator<Node> iterator = nodes.iterator();
    while (true) {
      if (iterator.hasNext()) {
        Lifecycle lifecycle = iterator.next().createListener(this);
        if (lifecycle != null) {
          lifecycles[i] = lifecycle;
          i++;
        }
        continue;
      }
      this.children = ImmutableList2.copyOfRange(lifecycles, 0, i);
      return;
    }
  }

  /**
   * Children are closed first, and the base close then unregisters this node and clears its
   * tracked node.
   */
  public void close() {
    Iterator<Lifecycle> iterator = this.children.iterator();
    while (iterator.hasNext())
      iterator.next().close();
    super.close();
  }

  /**
   * Children are opened before super.open computes the tracked node, so each child is already
   * listening when this node first evaluates its state.
   */
  public void open() {
    Iterator<Lifecycle> iterator = this.children.iterator();
    while (iterator.hasNext())
      iterator.next().open();
    super.open();
  }
}
