/*
 * Runnable form of the NodeForwarder step: it passes one node to the controller's processNode.
 */
package app.calnevan;

class ReceiveTask implements Runnable {

  ReceiveTask(CalnevanController owner, Node message) {
    this.owner = owner;
    this.message = message;
  }
  final CalnevanController owner;
  final Node message;

  @Override
  public void run() {
    owner.processNode(message);
  }
  
}
