/*
 * Runnable that asks the controller to refresh the state of one node.
 */
package app.calnevan;

class DeliverTask implements Runnable {

  DeliverTask(CalnevanController owner, Node message) {
    this.owner = owner;
    this.message = message;
  }
  
  final CalnevanController owner;
  final Node message;

  @Override
  public void run() {
    owner.refreshNodeState(message);
  }
  
}
