/*
 * Callbacks that report a node as added or removed.
 */
package c.a.m.e.node;

public interface NodeListener {
  void onAdded(Node node);

  void onRemoved(Node node);
}
