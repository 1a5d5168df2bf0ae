/*
 * Node callback that hands each node straight to the controller's processNode.
 */
package app.calnevan;

class NodeForwarder extends NodeCallback {

  NodeForwarder(CalnevanController owner) {
    super();
    this.owner = owner;
  }

  final CalnevanController owner;

  @Override
  public final void onNode(Node node) {
    owner.processNode(node);
  }

}
