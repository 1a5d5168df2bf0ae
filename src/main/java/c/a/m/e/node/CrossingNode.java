/*
 * A chained node that passes through to its next node only while its controller sits steadily in
 * one given crossing state. Its listener wraps the next node's listener and recomputes whenever
 * the crossing type property changes. Equality and hash combine the chained-node identity with the
 * crossing state.
 */
package c.a.m.e.node;

import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.LayoutProperty;
import app.railway.control.Measurable;
import app.railway.control.StateValue;

public final class CrossingNode extends ChainedNode<Measurable> {
  private final CrossingState crossing;

  public CrossingNode(Measurable measurable, CrossingState crossing) {
    this(measurable, crossing, (Node)null);
  }

  public CrossingNode(Measurable measurable, CrossingState crossing, Node parent) {
    super(measurable, parent);
    this.crossing = crossing;
  }

  /**
   * Returns the next node only when the controller's current state is this crossing, compared by
   * identity, and is also the target state. A controller still moving toward this crossing, or
   * with no bus at all, yields null.
   */
  protected Node resolveNode() {
    Controller controller = getBus();
    if (controller != null) {
      StateValue stateValue = controller.getState();
      if (stateValue == this.crossing && stateValue == controller.getTargetState())
        return getNextNode();
    }
    return null;
  }

  public Lifecycle createListener(NodeListener listener) {
    return isDetached() ? null : new CrossingListener(listener);
  }

  /**
   * Only an exact CrossingNode matches, not a subclass; it must also agree in the chained part via
   * sameNode and in the crossing state via equals.
   */
  public boolean equals(Object object) {
    boolean result = false;
    if (this == object) {
      result = true;
      return result;
    }
    if (object == null || object.getClass() != CrossingNode.class)
      return result;
    CrossingNode crossingNode = (CrossingNode)object;
    if (!sameNode(crossingNode))
      return result;
    return crossing.equals(crossingNode.crossing);
  }

  public Measurable getBus() {
    return getObject();
  }

  public CrossingState getCrossing() {
    return this.crossing;
  }

  /**
   * Mixes the inherited hash with the crossing so that nodes differing only in crossing state
   * spread apart, keeping it consistent with equals.
   */
  public int hashCode() {
    return 31 * super.hashCode() + this.crossing.hashCode();
  }

  /**
   * Reuses this instance when the parent is already the next node by identity; otherwise it builds
   * a copy with the same object and crossing.
   */
  public CrossingNode withNode(Node parent) {
    if (getNextNode() == parent)
      return this;
    return new CrossingNode(getObject(), this.crossing, parent);
  }

  public String toString() {
    return "Crossing '" + describe() + "', state=" + this.crossing;
  }

  /**
   * Single-child listener whose child is the listener of the next node; the owner is told about
   * changes through refresh.
   */
  final class CrossingListener extends SingleChildNode {
    public CrossingListener(NodeListener owner) {
      super(owner, CrossingNode.this.getNextNode());
    }

    /**
     * Only a crossing-type change can alter resolveNode's result here, so other properties are
     * ignored.
     */
    public void onPropertyChanged(Controller bus, LayoutProperty property, Object previous) {
      if (property == LayoutProperty.CROSSING_TYPE)
        refresh();
    }

    protected CrossingNode getOwner() {
      return CrossingNode.this;
    }

    public Controller getController() {
      return (Controller)CrossingNode.this.getObject();
    }

    protected Node computeNode() {
      return CrossingNode.this.resolveNode();
    }
  }
}
