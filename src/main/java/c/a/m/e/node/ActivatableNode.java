package c.a.m.e.node;

import app.railway.control.Attribute2;
import app.railway.control.Controller;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ActivatableNode extends app.station.listeners.BaseStationListener implements Lifecycle, NodeListener {
  private final AtomicReference<Node> currentNode;
  private final NodeListener owner;

  protected ActivatableNode(NodeListener owner) {
    this.owner = owner;
    this.currentNode = new AtomicReference();
  }

  private boolean isCurrent(Node node) {
    return this.currentNode.get() == node;
  }

  // Notifies the owner whenever the tracked node was or becomes set
  protected final void refresh() {
    // Skipped only when both the old and new node are null; the owner hears onRemoved with
    // getOwner(), not the old node.
    Node next = computeNode();
    if (this.currentNode.getAndSet(next) != null || next != null)
      this.owner.onRemoved(getOwner());
  }

  protected abstract Node getOwner();

  protected abstract Controller getController();

  protected abstract Node computeNode();

  /**
   * Detaching is delegated to the bus passed in, not to getController().
   */
  public final void detachFrom(Controller bus) {
    bus.removeListener(this);
  }

  public void close() {
    Controller target = getController();
    if (target != null)
      target.removeListener(this);
    // Cleared after detaching; from then on isCurrent matches only a null node.
    this.currentNode.set(null);
  }

  public final void onAdded(Node node) {
    // Events about any node other than the tracked one are dropped.
    if (isCurrent(node))
      this.owner.onAdded(getOwner());
  }

  public void open() {
    Controller target = getController();
    if (target != null)
      target.addListener(this);
    // open records the node without notifying the owner, unlike refresh.
    this.currentNode.set(computeNode());
  }

  public final void onRemoved(Node node) {
    if (isCurrent(node))
      this.owner.onRemoved(getOwner());
  }

  public final void onAdded(Controller bus) {
    refresh();
  }

  public final void onChanged(Controller bus) {
    refresh();
  }

  public void notifyDisposed(Attribute2 target) {
    detachFrom((Controller)target);
  }
}
