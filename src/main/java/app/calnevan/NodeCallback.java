/*
 * Callback for discovered bus nodes; implementers handle each node in onNode.
 */
package app.calnevan;

/**
 * Receives the nodes found on the bus, one call per node.
 */
abstract class NodeCallback {

  public abstract void onNode(Node node);

}
