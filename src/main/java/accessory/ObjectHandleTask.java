/*
 * Listener notifier that calls onStopIssue with the stored vehicle and stop issue on each segment
 * listener in the set it was built with.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.StopIssue;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

class ObjectHandleTask extends ListenerNotifier<SegmentListener> {

  final AbstractVehicle vehicle;
  final StopIssue issue;
  
  ObjectHandleTask(AbstractVehicle vehicle,  
      ImmutableSet listeners, StopIssue issue) {
    super(listeners);
    this.vehicle = vehicle;
    this.issue = issue;
  }

  @Override
  protected void notifyListener(SegmentListener listener) {
    listener.onStopIssue(vehicle, issue);
  }

}
