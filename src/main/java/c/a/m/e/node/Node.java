/*
 * Tree node contract: visitor passes, listener creation, group resolution, parent link and
 * validity.
 */
package c.a.m.e.node;

public interface Node {
  GroupNode2 accept(Mapper<GroupNode2> mapper);

  GroupNode2 acceptReverse(Mapper<GroupNode2> mapper);

  Lifecycle createListener(NodeListener listener);

  GroupNode2 getNode();

  Node getParentNode();

  boolean isValid();
}
